package fr.jallanor.slrdungeons.endgame.monarch;

import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.social.Deliveries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Hands items owed to a hunter back to them after a fight.
 */
public final class Spoils {

    private Spoils() {}

    /**
     * Gives items to a hunter: through {@link PendingRewards} while they are alive, or through
     * {@link Deliveries} when they are not.
     */
    public static void give(ServerPlayer hunter, List<ItemStack> stacks) {
        // A dead hunter's list goes to Deliveries as given, with no filtering of null or empty
        // stacks and no copying.
        if (!hunter.isAlive()) {
            Deliveries.deliverItems(hunter, stacks);
            return;
        }

        for (ItemStack stack : stacks) {
            if (stack == null || stack.isEmpty()) {
                continue;
            }
            // Copied so the reward does not share the caller's stack.
            PendingRewards.give(hunter, stack.copy());
        }
    }

    /**
     * Puts armour back into its empty armour slot when the hunter is alive; everything else goes
     * through {@link #give}.
     */
    public static void restore(ServerPlayer hunter, List<ItemStack> stacks) {
        List<ItemStack> leftover = new java.util.ArrayList<>();

        for (ItemStack stack : stacks) {
            if (stack == null || stack.isEmpty()) {
                continue;
            }

            // An armour piece goes straight on only into an empty slot of its own type while the
            // hunter is alive. Anything else falls through to give, which delivers if the hunter
            // is dead.
            EquipmentSlot slot = hunter.getEquipmentSlotForItem(stack);
            if (hunter.isAlive() && slot.isArmor() && hunter.getItemBySlot(slot).isEmpty()) {
                hunter.setItemSlot(slot, stack.copy());
            } else {
                // The original stack is kept here; give copies it only when the hunter is alive.
                leftover.add(stack);
            }
        }

        give(hunter, leftover);
    }

    /** Only adds non-empty stacks. */
    public static void add(List<ItemStack> into, ItemStack stack) {
        if (stack != null && !stack.isEmpty()) {
            into.add(stack);
        }
    }
}
