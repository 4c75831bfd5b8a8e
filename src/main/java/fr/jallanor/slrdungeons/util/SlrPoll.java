package fr.jallanor.slrdungeons.util;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Decides when an entity's slow loops may run, so a crowd of them never synchronizes.
 *
 * <p>Staggering by entity id spreads the crowd across the period instead of waking it whole
 * on one tick.
 *
 * <p>The stagger is deterministic in the entity id, which is what keeps it cheap: every check
 * costs one modulo.
 */
public final class SlrPoll {

    private SlrPoll() {
    }

    /** Whether {@code player}'s phase of a {@code every}-tick loop lands on this tick. */
    public static boolean due(final ServerPlayer player, final int every) {
        return due((Entity) player, every);
    }

    /** Whether {@code entity}'s phase of a {@code every}-tick loop lands on this tick; never on the client. */
    public static boolean due(final Entity entity, final int every) {
        // Anything not in a ServerLevel, the client included, is never due.
        if (!(entity.level() instanceof ServerLevel level)) return false;
        // A period of 1 or less runs every tick. This also keeps zero and negative values out of
        // the modulo.
        if (every <= 1) return true;

        // Example: every = 20 and id 7 fire at game time 13, 33, 53…, while id 8 fires one tick
        // earlier.
        return ((level.getGameTime() + entity.getId()) % every) == 0;
    }
}
