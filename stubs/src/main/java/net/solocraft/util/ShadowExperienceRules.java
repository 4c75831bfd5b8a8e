// Stand-in for SoloCraft's net.solocraft.util.ShadowExperienceRules (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

/** A shadow's share of a kill's XP pool: its share of the damage, less 2% per shadow level; at least 1 when it did damage. */
public final class ShadowExperienceRules {
    private ShadowExperienceRules() {}

    public static int contributionXp(int pool, double damage, double total, int shadowLevel) {
        if (pool <= 0 || !(damage > 0) || !(total > 0)) return 0;
        double share = Math.min(1.0, damage / total);
        double xp = pool * share / (1.0 + Math.max(0, shadowLevel) * 0.02);
        return (int) Math.max(1, Math.round(xp));
    }
}
