// Stand-in for SoloCraft's net.solocraft.util.TrueMonarchRules (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

/** The True Monarch's heart: a "black" heart gives unlimited shadow storage. */
public final class TrueMonarchRules {
    private TrueMonarchRules() {}

    public static boolean hasBlackHeart(String heart) {
        return heart != null && "black".equalsIgnoreCase(heart.trim());
    }

    public static boolean hasUnlimitedShadowStorage(String heart) {
        return hasBlackHeart(heart);
    }

    /** Free storage places: unlimited (Integer.MAX_VALUE) with a black heart, else storage - usage, at least 0. */
    public static int freeShadowStorage(String heart, double storage, double usage) {
        if (hasUnlimitedShadowStorage(heart)) return Integer.MAX_VALUE;
        double free = Math.floor(storage - usage);
        if (!(free > 0)) return 0;
        return (int) Math.min(Integer.MAX_VALUE, free);
    }
}
