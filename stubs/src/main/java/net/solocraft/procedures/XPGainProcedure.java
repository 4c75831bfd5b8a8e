// Stand-in for SoloCraft's net.solocraft.procedures.XPGainProcedure (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.procedures;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.init.SololevelingModGameRules;
import net.solocraft.network.SololevelingModVariables;
import net.solocraft.util.LevelCapRules;
import net.solocraft.util.SystemAuthorityManager;

/**
 * Hunter XP. Base XP (kills) is scaled by the XP-multiplier game rule (tenths) and the player's own multiplier; reward
 * XP is paid as is. A capped hunter earns nothing. Either way the hunter then levels up as far as the XP goes.
 */
public final class XPGainProcedure {
    private XPGainProcedure() {}

    public static void awardBaseXp(ServerLevel level, ServerPlayer player, int xp) {
        if (xp <= 0) return;
        SololevelingModVariables.PlayerVariables vars = SololevelingModVariables.of(player);
        double rule = level.getGameRules().getInt(SololevelingModGameRules.SOLO_LEVELING_XP_MULTIPLIER) / 10.0;
        double own = vars.xpmultiplier > 0 ? vars.xpmultiplier : 1.0;
        add(player, xp * Math.max(0.0, rule) * own);
    }

    public static void awardRewardXp(ServerPlayer player, int xp) {
        if (xp <= 0) return;
        add(player, xp);
    }

    private static void add(ServerPlayer player, double amount) {
        SololevelingModVariables.PlayerVariables vars = SololevelingModVariables.of(player);
        if (amount <= 0 || LevelCapRules.isCapped((int) vars.Level, SystemAuthorityManager.levelCap(player.level()))) return;
        vars.Xp += amount;
        vars.syncPlayerVariables(player);
        LevelUpProcedure.execute(player.level(), player.getX(), player.getY(), player.getZ(), player);
    }
}
