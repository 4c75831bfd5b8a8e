package fr.jallanor.slrdungeons.loot.hunter;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/**
 * Use-time guard for the bonus hunter items.
 *
 * <p>The cooldown is stamped in the player's persisted data; the
 * vanilla item cooldown is still mirrored as cosmetic feedback.</p>
 */
final class UseCooldown {

    private static final String PREFIX = "slrdungeons_cooldown_";

    /** Stamps further ahead than this are treated as stale. */
    private static final long SANE = 72000;

    private UseCooldown() {
    }

    /** Ticks left before {@code item} may be used again, {@code 0} when ready. */
    static long remaining(ServerPlayer player, Item item) {
        CompoundTag data = persisted(player);
        String key = key(item);
        if (!data.contains(key)) {
            return 0;
        }
        // The stamp holds the absolute end tick, so the time left is the end minus the current
        // tick.
        long left = data.getLong(key) - now(player);
        // Reading has a side effect: an expired or stale stamp is deleted here.
        if (left <= 0 || left > SANE) {
            // Expired, or too far ahead to be trusted.
            data.remove(key);
            return 0;
        }
        return left;
    }

    /** Starts a cooldown of {@code ticks}. */
    static void start(ServerPlayer player, Item item, int ticks) {
        // The persisted stamp is the real guard. The vanilla cooldown only shows the bar.
        persisted(player).putLong(key(item), now(player) + ticks);
        player.getCooldowns().addCooldown(item, ticks);
    }

    /** Tells the player how long is left, in seconds. */
    static void tell(ServerPlayer player, long remainingTicks) {
        // This rounds up, so 21 ticks shows 2 seconds and 1 tick shows 1.
        player.displayClientMessage(Component.translatable(
                "message.slrdungeons.hunter_item.cooldown", (remainingTicks + 19) / 20)
                .withStyle(ChatFormatting.GRAY), true);
    }

    /**
     * Tick base for the stamps: the overworld's game time when a server
     * is present, otherwise the player's own level.
     */
    private static long now(ServerPlayer player) {
        // The overworld clock gives one tick base in every dimension, so a stamp made in a dungeon
        // is read against the same base elsewhere.
        return player.getServer() == null
                ? player.level().getGameTime()
                : player.getServer().overworld().getGameTime();
    }

    private static String key(Item item) {
        // Keyed by the item's registry path ("return_scroll").
        return PREFIX + BuiltInRegistries.ITEM.getKey(item).getPath();
    }

    /** The player's persisted data compound, created on first use. */
    static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        // Stamps live in a nested compound, which is created here the first time it is needed.
        if (!data.contains("PlayerPersisted")) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        return data.getCompound("PlayerPersisted");
    }
}
