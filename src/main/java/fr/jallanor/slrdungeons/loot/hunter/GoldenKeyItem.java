package fr.jallanor.slrdungeons.loot.hunter;

import fr.jallanor.slrdungeons.api.QuestSignals;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;

/**
 * The Golden Key — a carried key that other code spends through {@link #takeOne} or checks through
 * {@link #carries}.
 */
public class GoldenKeyItem extends Item {

    /**
     * Rarity and stack size are forced here, so anything set on the passed properties is replaced.
     */
    public GoldenKeyItem(Properties properties) {
        super(properties.rarity(Rarity.RARE).stacksTo(16));
    }

    /**
     * Spends one carried Golden Key and emits its quest signal.
     *
     * @return whether a key was found.
     */
    public static boolean takeOne(ServerPlayer hunter) {
        // Slots are scanned in index order, and only the first key stack found is touched.
        for (int slot = 0; slot < hunter.getInventory().getContainerSize(); slot++) {
            ItemStack stack = hunter.getInventory().getItem(slot);
            // Only one key is spent, even when that stack holds several.
            if (!stack.isEmpty() && stack.getItem() instanceof GoldenKeyItem key) {
                // Creative hunters keep their key.
                if (!hunter.getAbilities().instabuild) stack.shrink(1);
                // The quest signal is sent even for a creative hunter, whose key is not spent.
                QuestSignals.emit(hunter, "item_used", HunterItemSignals.idOf(key));
                return true;
            }
        }
        // When no key is carried, nothing is spent and no signal is sent.
        return false;
    }

    /** @return whether {@code hunter} is carrying at least one Golden Key. */
    public static boolean carries(ServerPlayer hunter) {
        for (int slot = 0; slot < hunter.getInventory().getContainerSize(); slot++) {
            // An empty slot holds air, which never matches, so it needs no separate check.
            if (hunter.getInventory().getItem(slot).getItem() instanceof GoldenKeyItem) return true;
        }
        return false;
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId(stack)).copy().withStyle(ChatFormatting.GOLD);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.slrdungeons.golden_key.summary").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.slrdungeons.golden_key.source").withStyle(ChatFormatting.DARK_GRAY));
    }
}
