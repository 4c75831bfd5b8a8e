// Stand-in for SoloCraft's net.solocraft.api.HunterStats (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.solocraft.dungeon.runtime.DungeonLevelHelper;
import net.solocraft.network.SololevelingModVariables;

/** A hunter's level and stat points, from their SoloCraft variables; other entities report their dungeon level. */
public final class HunterStats {
    private HunterStats() {}

    public static double level(Entity entity) {
        return entity instanceof Player player ? SololevelingModVariables.of(player).Level : DungeonLevelHelper.levelOf(entity);
    }

    public static double strength(ServerPlayer player) {
        return SololevelingModVariables.of(player).Strength;
    }

    public static double agility(ServerPlayer player) {
        return SololevelingModVariables.of(player).Agility;
    }

    public static double perception(ServerPlayer player) {
        return SololevelingModVariables.of(player).Perception;
    }

    public static double vitality(ServerPlayer player) {
        return SololevelingModVariables.of(player).Vitality;
    }

    public static double intelligence(ServerPlayer player) {
        return SololevelingModVariables.of(player).Intelligence;
    }
}
