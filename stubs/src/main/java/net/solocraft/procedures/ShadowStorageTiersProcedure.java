// Stand-in for SoloCraft's net.solocraft.procedures.ShadowStorageTiersProcedure (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.solocraft.network.SololevelingModVariables;

/**
 * Sets a Shadow Monarch's shadow storage from their level: 10 places, plus 5 for every 10 levels. (slrdungeons' mixin
 * adds its own places to the first double stored here.)
 */
public final class ShadowStorageTiersProcedure {
    private ShadowStorageTiersProcedure() {}

    public static void execute(Entity entity) {
        if (!(entity instanceof Player player)) return;
        SololevelingModVariables.PlayerVariables vars = SololevelingModVariables.of(player);
        double places = 10.0 + Math.floor(Math.max(0.0, vars.Level) / 10.0) * 5.0;
        if (vars.shadowstorage != places) {
            vars.shadowstorage = places;
            vars.syncPlayerVariables(player);
        }
    }
}
