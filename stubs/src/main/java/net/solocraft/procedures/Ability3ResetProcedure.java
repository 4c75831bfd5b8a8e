// Stand-in for SoloCraft's net.solocraft.procedures.Ability3ResetProcedure (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.procedures;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.solocraft.util.ShadowMonarchManager;

/** "Dismiss Shadows": sends every loaded shadow of the player back, in every dimension. */
public final class Ability3ResetProcedure {
    private Ability3ResetProcedure() {}

    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof ServerPlayer player) || player.getServer() == null) return;
        for (ServerLevel level : player.getServer().getAllLevels()) {
            ShadowMonarchManager.dismissLoadedOwnedShadows(player, level.dimension());
        }
    }
}
