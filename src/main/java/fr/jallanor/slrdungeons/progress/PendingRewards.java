/*
 * Hands item rewards to a hunter, and holds what cannot be given yet in a list in their persistent
 * data under "PlayerPersisted". give tries the inventory first and queues otherwise. The tick
 * handler calls deliver when SlrPoll.due allows, every POLL ticks. deliver moves queued stacks
 * into the inventory and keeps the rest in their original order.
 */
package fr.jallanor.slrdungeons.progress;

import fr.jallanor.slrdungeons.util.SlrPoll;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class PendingRewards {

    private static final String KEY = "slrdungeons_pending_rewards";

    /** How often, in ticks, waiting rewards are offered to the hunter. */
    private static final int POLL = 40;

    private PendingRewards() {
    }

    public static void give(ServerPlayer hunter, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }

        boolean alive = hunter.isAlive();

        // A dead hunter's stack skips the inventory and goes straight to the queue.
        if (alive && hunter.getInventory().add(stack)) {
            return;
        }

        queue(hunter, stack);
    }

    public static void queue(ServerPlayer hunter, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }

        // Read before queuing so the message can tell waiting apart from after death.
        boolean alive = hunter.isAlive();

        // getList hands back a fresh, unattached list when the key is absent, so the put below is
        // what stores it.
        ListTag queue = queue(hunter);
        queue.add(stack.save(hunter.registryAccess()));
        persisted(hunter).put(KEY, queue);

        hunter.sendSystemMessage(
            Component.translatable(alive ? "message.slrdungeons.reward.waiting" : "message.slrdungeons.reward.after_death", stack.getHoverName())
                .withStyle(ChatFormatting.GOLD)
        );
    }

    /**
     * @param hunter The hunter
     * @return How many stacks are waiting to be delivered to them
     */
    public static int waiting(ServerPlayer hunter) {
        return queue(hunter).size();
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer hunter)) {
            return;
        }

        if (!SlrPoll.due(hunter, POLL)) {
            return;
        }

        deliver(hunter);
    }

    /**
     * Moves waiting rewards into the inventory of a living hunter; what does not fit stays queued.
     */
    public static void deliver(ServerPlayer hunter) {
        CompoundTag data = persisted(hunter);

        // A dead hunter keeps the whole queue until a later poll finds them alive.
        if (!hunter.isAlive() || !data.contains(KEY, Tag.TAG_LIST)) {
            return;
        }

        ListTag queue = data.getList(KEY, Tag.TAG_COMPOUND);

        // Stacks are collected into a new list rather than changing the list being walked.
        ListTag left = new ListTag();

        for (int i = 0; i < queue.size(); ++i) {
            ItemStack stack = ItemStack.parseOptional(hunter.registryAccess(), queue.getCompound(i));

            // Entries that parse as empty are not copied to left, so they leave the queue.
            if (stack.isEmpty()) {
                continue;
            }

            // Taken before add, which can shrink the stack to empty and lose its name.
            Component name = stack.getHoverName();

            int before = stack.getCount();

            // A full inventory takes only as much as fits; the stack shrinks by what was taken.
            hunter.getInventory().add(stack);

            // A stack of 16 with room for 10 sends the message and requeues 6.
            if (stack.getCount() < before) {
                hunter.sendSystemMessage(
                    Component.translatable("message.slrdungeons.reward.delivered", name).withStyle(ChatFormatting.GOLD)
                );
            }

            if (!stack.isEmpty()) {
                left.add(stack.save(hunter.registryAccess()));
            }
        }

        // Removing the key lets the next poll stop at the contains check.
        if (left.isEmpty()) {
            data.remove(KEY);
        } else {
            data.put(KEY, left);
        }
    }

    private static ListTag queue(ServerPlayer hunter) {
        return persisted(hunter).getList(KEY, Tag.TAG_COMPOUND);
    }

    /**
     * The "PlayerPersisted" sub-tag of the persistent data, created on first use.
     */
    private static CompoundTag persisted(ServerPlayer hunter) {
        CompoundTag data = hunter.getPersistentData();

        if (!data.contains("PlayerPersisted")) {
            data.put("PlayerPersisted", new CompoundTag());
        }

        return data.getCompound("PlayerPersisted");
    }
}
