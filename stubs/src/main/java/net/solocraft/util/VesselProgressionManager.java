// Stand-in for SoloCraft's net.solocraft.util.VesselProgressionManager (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.solocraft.network.SololevelingModVariables;

/** A player is the Shadow Monarch when they hold the Shadow Monarch's vessel and its job. */
public final class VesselProgressionManager {
    private VesselProgressionManager() {}

    public static boolean isShadowMonarch(Entity entity) {
        if (!(entity instanceof Player player)) return false;
        SololevelingModVariables.PlayerVariables vars = SololevelingModVariables.of(player);
        VesselManager.VesselDefinition monarch = VesselManager.definitionForJob(1);
        return vars.JOB == 1 && monarch != null && monarch.name().equalsIgnoreCase(vars.vesselType);
    }
}
