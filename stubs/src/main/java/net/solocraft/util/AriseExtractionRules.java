// Stand-in for SoloCraft's net.solocraft.util.AriseExtractionRules (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

/** The arithmetic of Arise: mana per soul, how many souls mana covers, and the odds of an extraction. */
public final class AriseExtractionRules {
    private AriseExtractionRules() {}

    /** How many of {@code souls} the mana pays for at {@code costBasis} each. */
    public static int affordableSouls(double mana, double costBasis, int souls) {
        if (souls <= 0) return 0;
        if (!(costBasis > 0)) return souls;
        if (!(mana > 0)) return 0;
        return (int) Math.min(souls, Math.floor(mana / costBasis));
    }

    public static double manaCostForSouls(double costBasis, int souls) {
        return souls <= 0 ? 0.0 : Math.max(0.0, costBasis) * souls;
    }

    /** 50% at equal levels, 2 points more (or less) per level of difference, between 5% and 100%; always 100% in creative. */
    public static double successChance(double playerLevel, double targetLevel, boolean creative) {
        if (creative || !(targetLevel > 0)) return 1.0;
        double chance = 0.5 + (playerLevel - targetLevel) * 0.02;
        return Math.max(0.05, Math.min(1.0, chance));
    }

    /** A target more than twice the hunter's level refuses the bond (never in creative). */
    public static boolean isOverwhelming(double playerLevel, double targetLevel, boolean creative) {
        return !creative && targetLevel > Math.max(1.0, playerLevel) * 2.0;
    }
}
