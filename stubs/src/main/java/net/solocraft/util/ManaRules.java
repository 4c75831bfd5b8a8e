// Stand-in for SoloCraft's net.solocraft.util.ManaRules (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

import net.minecraft.server.level.ServerPlayer;
import net.solocraft.network.SololevelingModVariables;

/** Mana costs: a soul (the unit of Arise) costs a tenth of the hunter's mana pool, at least 10. */
public final class ManaRules {
    private ManaRules() {}

    public static double costBasis(ServerPlayer player) {
        return Math.max(10.0, SololevelingModVariables.of(player).MaxMP * 0.1);
    }
}
