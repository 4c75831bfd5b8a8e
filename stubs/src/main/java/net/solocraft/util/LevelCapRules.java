// Stand-in for SoloCraft's net.solocraft.util.LevelCapRules (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

/** Level thresholds: the XP a level needs before the next, and whether a level stands at its cap. */
public final class LevelCapRules {
    private LevelCapRules() {}

    /** True when a positive cap is set and the level has reached it. */
    public static boolean isCapped(int level, int cap) {
        return cap > 0 && level >= cap;
    }

    /** XP needed at {@code level} to reach the next level: floor(100 * level^1.5). */
    public static double requiredXpFor(int level) {
        return Math.floor(100.0 * Math.pow(Math.max(1, level), 1.5));
    }
}
