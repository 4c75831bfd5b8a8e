// Stand-in for SoloCraft's net.solocraft.util.PlayerEntryGenerationGuard (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

import net.minecraft.server.level.ServerPlayer;

/**
 * Guards a player's pending dungeon entry: each entry is tied to the player's generation number, kept in their persistent
 * data, and {@link #invalidate} moves the number on so a pending entry no longer matches.
 */
public final class PlayerEntryGenerationGuard {

    public static final String KEY = "sololeveling_entry_generation";

    private PlayerEntryGenerationGuard() {}

    public static long generation(ServerPlayer player) {
        return player.getPersistentData().getLong(KEY);
    }

    public static void invalidate(ServerPlayer player) {
        player.getPersistentData().putLong(KEY, generation(player) + 1);
    }
}
