package fr.jallanor.slrdungeons.loot.upgrade;

/**
 * Item upgrade: pure rules.
 *
 * <p>Every forging rule that decides a number lives here, free of any server state:</p>
 * <ul>
 *   <li>{@link #chance(int, int, boolean)} : the success rate of a step, with or without the
 *       failure rule;</li>
 *   <li>{@link #succeeds(int, int)} : the roll, with the {@code roll < chance} convention;</li>
 *   <li>{@link #levelAfterFailure(int)} : the demotion rule;</li>
 *   <li>{@link #cost(int)} and {@link #bonusPercent(int)} : which materials and how much XP a step
 *       costs, and how much bonus a level grants.</li>
 * </ul>
 *
 * <p>Reference table : +1 to +5 : 100 % ; +6 : 85 %, +7 : 70 %, +8 : 55 %, +9 : 40 %, +10 : 25 %.</p>
 */
public final class UpgradeRules {

    /** Item tag carrying an item's current level. */
    public static final String TAG = "slrdungeons_upgrade";
    /**
     * Highest level. CHANCE and COSTS each hold exactly this many rows, read at index target - 1.
     */
    public static final int MAX_LEVEL = 10;

    /** Bonus per level, in percent, up to +9. */
    public static final int EFFECT_PERCENT_PER_LEVEL = 6;

    /** Extra bonus, in percent, granted by the last step (+10). */
    public static final int FINAL_STEP_PERCENT = 16;

    /** Weight of the level bonus for a Relic. */
    public static final double RELIC_WEIGHT = 1.0;
    /** Weight of the level bonus for a Blade. */
    public static final double BLADE_WEIGHT = 0.5;

    /**
     * Indexed by target level - 1, so +8 reads index 7, which is 55.
     */
    private static final int[] CHANCE = {100, 100, 100, 100, 100, 85, 70, 55, 40, 25};

    /** Pity: +5 % of success for each failure on the same step. */
    public static final int PITY_PER_FAILURE = 5;
    /**
     * The pity bonus stops growing after 5 failures (5 × 5 = 25). With +10's 25 % base, the chance
     * for +10 tops out at 50 %.
     */
    public static final int PITY_CAP = 25;

    /**
     * From this level on, a failure demotes the item by one level; below it, a failure keeps the
     * level in place.
     */
    public static final int DROP_FROM = 8;

    /** Cooldown after an attempt before the item can be forged again. */
    public static final int ATTEMPT_COOLDOWN_TICKS = 24;

    /** Materials spent on an upgrade step. */
    public enum Material {
        GATE_ESSENCE,
        VOID_SHARD,
        DIVINE_SHARD,
        MONARCH_SIGIL
    }

    /** Cost of a step : counts indexed by {@link Material#ordinal()}, plus an XP level cost. */
    public record Cost(int[] counts, int xpLevels) {
        /**
         * Relies on counts having one entry per Material, in declaration order. cost() always
         * builds it that way.
         */
        public int count(Material material) {
            return counts[material.ordinal()];
        }
    }

    /**
     * Costs per target level (index 0 = +1 … index 9 = +10): one column per {@link Material},
     * then the XP levels.
     */
    private static final int[][] COSTS = {
            { 2,  0, 0, 0,  2},
            { 3,  0, 0, 0,  3},
            { 4,  0, 0, 0,  4},
            { 6,  0, 0, 0,  5},
            { 8,  0, 0, 0,  6},
            {10,  1, 0, 0,  8},
            {12,  2, 0, 0, 10},
            {16,  3, 0, 0, 12},
            {20,  4, 1, 0, 15},
            {24,  5, 2, 1, 20},
    };

    private UpgradeRules() {
    }

    public static int clampLevel(int level) {
        return Math.max(0, Math.min(MAX_LEVEL, level));
    }

    /** Raw success rate toward the given level (0 out of range). */
    public static int baseChance(int target) {
        return target < 1 || target > MAX_LEVEL ? 0 : CHANCE[target - 1];
    }

    /** Pity bonus, in percent, accumulated by {@code failures} failures. */
    public static int pityBonus(int failures) {
        // A negative failure count counts as 0. For example, 3 failures give 15 and 7 failures
        // give 25, because of the cap.
        return Math.min(PITY_CAP, Math.max(0, failures) * PITY_PER_FAILURE);
    }

    /**
     * Success rate of a forge toward the given level (0 out of range).
     *
     * @param failureRule false : the step always succeeds
     */
    public static int chance(int target, int failures, boolean failureRule) {
        if (target < 1 || target > MAX_LEVEL) {
            return 0;
        }
        if (!failureRule) {
            return 100;
        }
        // Pity can raise the rate to 100 at most. For example, +9 after 2 failures gives 40 + 10 =
        // 50.
        return Math.min(100, baseChance(target) + pityBonus(failures));
    }

    /** Does a step "roll under the chance" succeed ? A roll equal to the chance fails. */
    public static boolean succeeds(int chance, int roll) {
        // A chance of 100 succeeds for any roll below 100, and a chance of 0 fails for any roll of
        // 0 or more.
        return roll < chance;
    }

    /** The level after a failure : demotion from {@link #DROP_FROM} on, in place below. */
    public static int levelAfterFailure(int current) {
        int level = clampLevel(current);
        // Out-of-range input is clamped first. A failure at +8 drops to +7, while a failure at +7
        // stays at +7.
        return level >= DROP_FROM ? level - 1 : level;
    }

    /** Cost of the level step, or {@code null} outside of +1…+10. */
    public static Cost cost(int target) {
        if (target < 1 || target > MAX_LEVEL) {
            return null;
        }
        var row = COSTS[target - 1];
        // Builds a fresh array on every call, so a caller editing counts cannot alter COSTS.
        return new Cost(new int[] {row[0], row[1], row[2], row[3]}, row[4]);
    }

    /**
     * Bonus in percent granted to an item of this level: +6 % per level up to +9, and +10 adds
     * {@link #FINAL_STEP_PERCENT} on top.
     */
    public static int bonusPercent(int level) {
        int l = clampLevel(level);
        if (l == 0) {
            return 0;
        }
        // For example, +9 gives 9 × 6 = 54, and +10 gives 9 × 6 + 16 = 70.
        return Math.min(l, MAX_LEVEL - 1) * EFFECT_PERCENT_PER_LEVEL + (l == MAX_LEVEL ? FINAL_STEP_PERCENT : 0);
    }

    /**
     * Multiplier for the level bonus, scaled by the equipment's weight (a negative weight counts
     * as 0).
     *
     * @param weight weight of the level bonus, see {@link #RELIC_WEIGHT} and {@link #BLADE_WEIGHT}
     */
    public static double power(int level, double weight) {
        // For example, a +10 Blade gives 1 + 0.70 × 0.5 = 1.35. Level 0 gives 1.0 whatever the
        // weight.
        return 1.0 + (double) bonusPercent(level) / 100.0 * Math.max(0.0, weight);
    }
}
