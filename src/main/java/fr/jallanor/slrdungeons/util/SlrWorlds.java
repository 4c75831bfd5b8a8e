package fr.jallanor.slrdungeons.util;

import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Where things happen — the level-keyed questions several systems ask in exactly the same way. */
public final class SlrWorlds {

    private SlrWorlds() {
    }

    /** The path prefix of dungeon dimensions. */
    private static final String DUNGEON_PREFIX = "dungeon_dimension";

    public static boolean inADungeon(final Level level) {
        // A prefix match in any namespace, so a path such as dungeon_dimension_2 counts too. A
        // null level is never a dungeon.
        return level != null && level.dimension().location().getPath().startsWith(DUNGEON_PREFIX);
    }

    public static boolean inADungeon(final Entity entity) {
        return entity != null && inADungeon(entity.level());
    }

    /**
     * Whether a creature is in a dungeon level or belongs to a SoloCraft dungeon instance,
     * wherever it is standing.
     */
    public static boolean inItsDungeon(final Entity creature) {
        // A creature carrying a SoloCraft instance id still counts after leaving a dungeon level.
        return creature != null
                && (inADungeon(creature.level())
                || !SoloCraftCompat.getDungeonInstanceId(creature).isEmpty());
    }
}
