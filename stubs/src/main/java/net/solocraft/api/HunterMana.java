// Stand-in for SoloCraft's net.solocraft.api.HunterMana (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.api;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.solocraft.network.SololevelingModVariables;

/** Reads a hunter's mana from their SoloCraft variables; non-players have none. */
public final class HunterMana {
    private HunterMana() {}

    public static double current(Entity entity) {
        return entity instanceof Player player ? SololevelingModVariables.of(player).MP : 0.0;
    }

    public static double maximum(Entity entity) {
        return entity instanceof Player player ? SololevelingModVariables.of(player).MaxMP : 0.0;
    }

    /** True when abilities cost this entity nothing: a player in creative mode. */
    public static boolean isFree(Entity entity) {
        return entity instanceof Player player && player.isCreative();
    }
}
