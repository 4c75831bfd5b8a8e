// Stand-in for SoloCraft's net.solocraft.procedures.GateBreakChanceProcedure (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.procedures;

import net.minecraft.server.level.ServerLevel;
import net.solocraft.dungeon.DatapackDungeonGateHandler;
import net.solocraft.dungeon.ProceduralDungeonRank;
import net.solocraft.entity.DatapackGateEntity;
import net.solocraft.entity.Portal1Entity;

/** The roll for a gate breaking: never once used; otherwise 10% for an E gate up to 35% for an S gate. */
public final class GateBreakChanceProcedure {
    private GateBreakChanceProcedure() {}

    public static double chance(DatapackGateEntity gate) {
        if (gate.getEntityData().get(Portal1Entity.DATA_usedbefore)) return 0.0;
        int rank = DatapackDungeonGateHandler.rank(gate).map(r -> r.numericRank).orElse(ProceduralDungeonRank.E.numericRank);
        return 0.05 + 0.05 * rank;
    }

    public static boolean shouldBreak(ServerLevel level, DatapackGateEntity gate) {
        return level.getRandom().nextDouble() < chance(gate);
    }
}
