// Stand-in for SoloCraft's net.solocraft.util.SystemPlayerAccess (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

import net.minecraft.server.level.ServerPlayer;
import net.solocraft.network.SololevelingModVariables;

/** Whether a player has the System (their {@code Player} variable). */
public final class SystemPlayerAccess {
    private SystemPlayerAccess() {}

    public static boolean hasSystem(ServerPlayer player) {
        return SololevelingModVariables.of(player).Player;
    }
}
