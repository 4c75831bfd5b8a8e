// Stand-in for SoloCraft's net.solocraft.util.daily.DailyPunishmentManager (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util.daily;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** The daily quest's penalty: the Survival Dimension a hunter is sent to. */
public final class DailyPunishmentManager {

    public static final ResourceKey<Level> SURVIVAL_DIMENSION =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("sololeveling", "survival_dimension"));

    private DailyPunishmentManager() {}
}
