// Stand-in for SoloCraft's net.solocraft.util.HunterEvaluationRules (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

/** Hunter rank names by rank number: 1 = E ... 6 = S, 7 and up = National; 0 and below = Unranked. */
public final class HunterEvaluationRules {

    private static final String[] NAMES = {"Unranked", "E", "D", "C", "B", "A", "S", "National"};

    private HunterEvaluationRules() {}

    public static String rankName(int rank) {
        return NAMES[Math.max(0, Math.min(NAMES.length - 1, rank))];
    }
}
