// Stand-in for SoloCraft's net.solocraft.dungeon.runtime.SnowRedGateArenaManager (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.dungeon.runtime;

import net.minecraft.server.MinecraftServer;

/** The snow Red Gate arenas: arena instances end (are marked completed) when their last participant leaves. */
public final class SnowRedGateArenaManager {
    private SnowRedGateArenaManager() {}

    public static boolean isArenaInstance(DungeonInstanceSavedData.Instance instance) {
        return instance != null && instance.arena();
    }

    public static void onParticipantExited(MinecraftServer server, DungeonInstanceSavedData.Instance instance) {
        if (!isArenaInstance(instance) || !instance.participants().isEmpty() || instance.completed()) return;
        instance.setCompleted(true);
        if (server != null) DungeonInstanceSavedData.get(server).setDirty();
    }
}
