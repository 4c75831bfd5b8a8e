package fr.jallanor.slrdungeons.dungeon;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;

/**
 * Which dungeon the system offers a hunter: the rank must be within reach, then, except for E
 * gates, the hunter's level must reach the gate's minimum level within a margin.
 *
 * <p>Pure: works on figures already read off the world, so the rule is verifiable without a live
 * SoloCraft.
 */
public final class GateOffer {

    private GateOffer() {
    }

    /** The levels a gate will accept below its floor. A negative rule weighs as nothing. */
    public static int margin(int rule) {
        return Math.max(0, rule);
    }

    /** Whether the hunter's level reaches the gate's, within the margin. */
    public static boolean hasTheLevel(int hunterLevel, int minLevel, int margin) {
        // Computed in long so a very low minLevel minus the margin cannot wrap around int. A
        // hunter at 27 passes a gate with floor 30 under a margin of 3.
        return hunterLevel >= (long) minLevel - margin(margin);
    }

    /** Whether offering this grade asks the level. E gates are offered at any level. */
    public static boolean asksTheLevel(DungeonRank gate) {
        return gate != DungeonRank.E;
    }

    /**
     * Whether the hunter's rank is within reach of the gate's: up to one grade above (two with
     * reach). A gate beyond SoloCraft's ranks is open to an S, and to an A only with reach.
     */
    public static boolean rankAllows(DungeonRank gate, DungeonRank own, boolean reach) {
        if (!gate.beyondSoloCraft()) {
            // Only the excess of the gate's grade over the hunter's counts, so any lower gate is
            // always allowed. Gate 3 against own 2 passes without reach; gate 4 against own 2
            // passes only with reach.
            return gate.numeric() - own.numeric() <= (reach ? 2 : 1);
        }
        if (own == DungeonRank.S) {
            return true;
        }
        return own == DungeonRank.A && reach;
    }

    /** The whole rule, on figures already read off the world. */
    public static boolean offerable(DungeonEntry dungeon, DungeonRank own, boolean reach,
            int hunterLevel, int margin) {
        if (!rankAllows(dungeon.rank(), own, reach)) {
            return false; // out of reach
        }
        // The level is checked only for gates that ask it, meaning every grade but E.
        return !asksTheLevel(dungeon.rank()) || hasTheLevel(hunterLevel, dungeon.minLevel(), margin);
    }
}
