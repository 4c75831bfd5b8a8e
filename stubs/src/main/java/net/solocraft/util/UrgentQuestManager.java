// Stand-in for SoloCraft's net.solocraft.util.UrgentQuestManager (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

import net.minecraft.server.level.ServerPlayer;

/** Urgent quests: at most one per player, its id kept in the player's persistent data. */
public final class UrgentQuestManager {

    public static final String KEY = "sololeveling_urgent_quest";

    private UrgentQuestManager() {}

    public static void start(ServerPlayer player, String questId) {
        player.getPersistentData().putString(KEY, questId);
    }

    public static void complete(ServerPlayer player) {
        player.getPersistentData().remove(KEY);
    }

    public static boolean hasActiveQuest(ServerPlayer player) {
        return !player.getPersistentData().getString(KEY).isBlank();
    }
}
