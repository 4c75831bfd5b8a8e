// Stand-in for SoloCraft's net.solocraft.util.LevelRewardRules (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

/** Rewards for levelling: three skill points a level. */
public final class LevelRewardRules {

    public static final int SKILL_POINTS_PER_LEVEL = 3;

    private LevelRewardRules() {}

    public static int skillPointsForLevels(int levels) {
        return Math.max(0, levels) * SKILL_POINTS_PER_LEVEL;
    }
}
