// Stand-in for SoloCraft's net.solocraft.procedures.DungeonDimensionPlayerLeavesDimensionProcedure (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.procedures;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.solocraft.network.SololevelingModVariables;

/** Leaving a dungeon: the emergency exit sends a dungeoning hunter to the overworld spawn. */
public final class DungeonDimensionPlayerLeavesDimensionProcedure {
    private DungeonDimensionPlayerLeavesDimensionProcedure() {}

    /** False when the player is not in a dungeon (nothing to leave); otherwise sends them home and returns true. */
    public static boolean emergencyExit(ServerPlayer player) {
        SololevelingModVariables.PlayerVariables vars = SololevelingModVariables.of(player);
        boolean inDungeonDimension = player.level().dimension().location().getPath().startsWith("dungeon_dimension");
        if (!vars.dungeoning && !inDungeonDimension) return false;
        if (player.getServer() == null) return false;
        ServerLevel home = player.getServer().getLevel(Level.OVERWORLD);
        if (home == null) return false;
        BlockPos spawn = home.getSharedSpawnPos();
        player.teleportTo(home, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, player.getYRot(), player.getXRot());
        vars.dungeoning = false;
        vars.syncPlayerVariables(player);
        return true;
    }
}
