package fr.jallanor.slrdungeons.progress;

import java.util.Locale;

import net.minecraft.ChatFormatting;

/**
 * A skill bought with points. Its id is also the tail of its lang keys.
 */
public enum Skill {

    /** More maximum health, per level. */
    VITALITY("vitality", 0.06D, ChatFormatting.RED),

    /** More damage dealt, per level. */
    FEROCITY("ferocity", 0.05D, ChatFormatting.GOLD),

    /** More speed, per level. */
    HASTE("haste", 0.03D, ChatFormatting.AQUA),

    /** More shadow budget, per level. */
    DOMINION("dominion", 0.1D, ChatFormatting.DARK_PURPLE),

    FORTUNE("fortune", 0.12D, ChatFormatting.GREEN);

    /** The fallback soft cap. */
    public static final int DEFAULT_SOFT_CAP = 5;

    /** Levels above this are not counted. */
    public static final int LEVEL_CEILING = 100_000;

    /** Stable id, also used in lang keys. */
    private final String id;

    /** How much it counts for, once a level is taken. */
    private final double perLevel;

    /** Chat colour of the name. */
    private final ChatFormatting colour;

    Skill(String id, double perLevel, ChatFormatting colour) {
        this.id = id;
        this.perLevel = perLevel;
        this.colour = colour;
    }

    public String id() {
        return id;
    }

    public double perLevel() {
        return perLevel;
    }

    public ChatFormatting colour() {
        return colour;
    }

    /**
     * What the next level costs: the level itself, at least 1.
     *
     * @param nextLevel The level bought
     * @return What it takes in skill points
     */
    public int costOf(int nextLevel) {
        // Level n costs n points, so reaching level 5 takes 1 + 2 + 3 + 4 + 5 = 15.
        return Math.max(1, nextLevel);
    }

    /**
     * What a level buys at a given level. Full below the knee, sub-linear above it
     * (harmonic past the knee, so unbounded but shrinking rather than capped).
     *
     * @param level The level taken
     * @param softCap The knee (levels up to it buy full output)
     * @return The level count to add to the product
     */
    public static double effectiveLevels(int level, int softCap) {
        // Levels are clamped to 0 to LEVEL_CEILING. A knee below 1 counts as 1.
        int taken = Math.max(0, Math.min(level, LEVEL_CEILING));
        int cap = Math.max(1, softCap);

        if (taken <= cap) {
            return taken;
        }

        // With a knee of 5, level 10 counts 5 + 5 × (2.929 − 2.283) ≈ 8.23 levels.
        return cap + cap * (harmonic(taken) - harmonic(cap));
    }

    /** {@code H(n) = 1 + 1/2 + ... + 1/n}, exact for small n, asymptotic after. */
    private static double harmonic(int n) {
        if (n <= 0) {
            return 0.0D;
        }

        // Summed exactly up to 8. Past that, ln n + γ + 1/(2n) − 1/(12n²) keeps the cost flat for
        // levels up to the ceiling.
        if (n <= 8) {
            double sum = 0.0D;

            for (int index = 1; index <= n; ++index) {
                sum += 1.0D / index;
            }

            return sum;
        }

        double x = n;

        return Math.log(x) + 0.5772156649015329D + 1.0D / (2.0D * x) - 1.0D / (12.0D * x * x);
    }

    public String nameKey() {
        return "skill.slrdungeons." + id;
    }

    public String tellKey() {
        return nameKey() + ".tell";
    }

    public String lineKey() {
        return nameKey() + ".line";
    }

    /**
     * Same lookup rules as MonarchPower.byId: case-insensitive, null for null or unknown.
     */
    public static Skill byId(String wanted) {
        if (wanted == null) {
            return null;
        }

        String needle = wanted.toLowerCase(Locale.ROOT);

        for (Skill skill : values()) {
            if (skill.id.equals(needle)) {
                return skill;
            }
        }

        return null;
    }
}
