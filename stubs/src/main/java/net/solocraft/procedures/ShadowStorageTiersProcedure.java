// Stand-in for SoloCraft's net.solocraft.procedures.ShadowStorageTiersProcedure (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.solocraft.network.SololevelingModVariables;

/**
 * Sets a Shadow Monarch's shadow storage from their level by SoloCraft's ladder: 20 places below level 70, 40 from 70,
 * 100 from 90, 150 from 100, 200 from 120. (slrdungeons' mixin adds its own places to the first double stored here.)
 */
public final class ShadowStorageTiersProcedure {
    private ShadowStorageTiersProcedure() {}

    public static void execute(Entity entity) {
        if (!(entity instanceof Player player)) return;
        SololevelingModVariables.PlayerVariables vars = SololevelingModVariables.of(player);
        double level = vars.Level;
        double places = level >= 120 ? 200 : level >= 100 ? 150 : level >= 90 ? 100 : level >= 70 ? 40 : 20;
        if (vars.shadowstorage != places) {
            vars.shadowstorage = places;
            vars.syncPlayerVariables(player);
        }
    }
}
