// Stand-in for SoloCraft's net.solocraft.api.HunterProgress (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.api;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.solocraft.network.SololevelingModVariables;

/** Reads a hunter's level, rank and skill points from their SoloCraft variables. */
public final class HunterProgress {
    private HunterProgress() {}

    public static int level(Entity entity) {
        return entity instanceof Player player ? (int) SololevelingModVariables.of(player).Level : 0;
    }

    /** The stored rank ordinal (1 = E ... 6 = S, 0 = not yet evaluated). */
    public static int hunterRank(Entity entity) {
        return entity instanceof Player player ? (int) SololevelingModVariables.of(player).HunterRank : 0;
    }

    /** The rank text ("E" ... "S"), or null for a non-player or an unevaluated hunter. */
    @Nullable
    public static String rank(Entity entity) {
        if (!(entity instanceof Player player)) return null;
        String ranking = SololevelingModVariables.of(player).ranking;
        return ranking == null || ranking.isBlank() ? null : ranking;
    }

    public static double skillPoints(ServerPlayer player) {
        return SololevelingModVariables.of(player).SkillPoints;
    }
}
