// Stand-in for SoloCraft's net.solocraft.util.DungeonArrival (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.network.SololevelingModVariables;

/** Puts a hunter into a dungeon level at a spot, marking them as dungeoning. */
public final class DungeonArrival {
    private DungeonArrival() {}

    public static void arrive(ServerPlayer player, ServerLevel destination, double x, double y, double z) {
        player.teleportTo(destination, x, y, z, player.getYRot(), player.getXRot());
        player.fallDistance = 0.0F;
        SololevelingModVariables.PlayerVariables vars = SololevelingModVariables.of(player);
        vars.dungeoning = true;
        vars.syncPlayerVariables(player);
    }
}
