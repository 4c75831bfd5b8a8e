// Stand-in for SoloCraft's net.solocraft.util.CooldownManager (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** Per-player cooldowns by key, kept in the player's persistent data as the game time each one ends. */
public final class CooldownManager {

    public static final String ROOT = "sololeveling_cooldowns";

    private CooldownManager() {}

    public static boolean isOnCooldown(ServerPlayer player, String key) {
        return getRemainingTicks(player, key) > 0;
    }

    public static int getRemainingTicks(ServerPlayer player, String key) {
        CompoundTag cooldowns = player.getPersistentData().getCompound(ROOT);
        if (!cooldowns.contains(key)) return 0;
        long left = cooldowns.getLong(key) - player.level().getGameTime();
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, left));
    }

    /** Remaining time in whole seconds, rounded up. */
    public static int getRemainingSeconds(ServerPlayer player, String key) {
        return (getRemainingTicks(player, key) + 19) / 20;
    }

    /** Starts (or replaces) a cooldown of {@code ticks}; zero or less clears it. */
    public static void set(ServerPlayer player, String key, int ticks) {
        CompoundTag data = player.getPersistentData();
        CompoundTag cooldowns = data.getCompound(ROOT);
        if (ticks <= 0) cooldowns.remove(key);
        else cooldowns.putLong(key, player.level().getGameTime() + ticks);
        data.put(ROOT, cooldowns);
    }
}
