package fr.jallanor.slrdungeons.api;

/**
 * Damage floor/cap rules for strikes against a god, expressed as percentages of the target's max health.
 */
public final class GodDominionRules {
    /** Cap multiplier applied to non-boss targets. */
    public static final float NON_BOSS_CAP_SCALE = 2.5f;

    public static final float NON_BOSS_FLOOR_SCALE = 0.5f;      // half of the boss floor on non-boss
    public static final float MONARCH_STRIKE_FLOOR_PERCENT = 8.0f;
    public static final float MONARCH_STRIKE_CAP_PERCENT = 12.0f;
    public static final float BLADE_STRIKE_FLOOR_PERCENT = 2.0f;
    public static final float BLADE_STRIKE_CAP_PERCENT = 5.0f;
    public static final float WINDOW_STRIKE_FLOOR_PERCENT = 1.0f;
    public static final float WINDOW_STRIKE_CAP_PERCENT = 4.0f;

    private GodDominionRules() {
    }

    /**
     * Raises a damage instance to at least {@code floorPercent} of the target's max health
     * (halved for non-boss targets).
     */
    public static float floorFor(float incoming, float targetMax,
                                 boolean bossKill, int floorPercent) {
        // The negated comparisons also catch NaN, so NaN and non-positive inputs come back
        // unchanged.
        if (!(incoming > 0.0f) || floorPercent <= 0 || !(targetMax > 0.0f)) {
            return incoming;
        }
        float scale = bossKill ? 1.0f : NON_BOSS_FLOOR_SCALE;
        // Example: targetMax 200, floorPercent 8, non-boss: 200 * 8 / 100 * 0.5 = 8.
        float floor = targetMax * floorPercent / 100.0f * scale;
        return Math.max(incoming, floor);
    }

    /**
     * Caps a damage instance at {@code capPercent} of the target's max health
     * (scaled up for non-boss targets).
     */
    public static float nonCompleteCap(float incoming, float targetMax,
                                       boolean bossKill, int capPercent) {
        if (!(incoming > 0.0f) || capPercent <= 0 || !(targetMax > 0.0f)) {
            return incoming;
        }
        float scale = bossKill ? 1.0f : NON_BOSS_CAP_SCALE;
        // Example: targetMax 200, capPercent 12, non-boss: 200 * 12 / 100 * 2.5 = 60, looser than
        // the boss cap of 24.
        float cap = targetMax * capPercent / 100.0f * scale;
        return Math.min(incoming, cap);
    }

    /**
     * Caps a damage instance at {@code capPercent} of the target's max health.
     */
    public static float completeCap(float incoming, float maxHealth, int capPercent) {
        if (!(incoming > 0.0f) || capPercent <= 0 || !(maxHealth > 0.0f)) {
            return incoming;
        }
        return Math.min(incoming, maxHealth * capPercent / 100.0f);
    }

    /**
     * Turns a lethal hit into one that strips the absorption and leaves the target at 1 health.
     */
    public static float refuseLethal(float incoming, float health, float absorb) {
        if (!(incoming > 0.0f)) {
            return incoming;
        }
        float a = absorb > 0.0f ? absorb : 0.0f;
        float h = health > 0.0f ? health : 0.0f;
        if (incoming < h + a) {
            return incoming;
        }
        // Example: health 10, absorb 4, incoming 20 gives 4 + 9 = 13, leaving 1 health. With
        // health at or below 1, only the absorption is removed.
        return a + Math.max(0.0f, h - 1.0f);
    }

    /**
     * Applies a floor and then a cap, both as percentages of the target's max health, to the
     * strike after armour. A non-positive percentage skips that bound.
     */
    public static float divineStrike(float worth, float maxHealth,
                                     float floorPercent, float capPercent) {
        if (!(worth > 0.0f) || !(maxHealth > 0.0f)) {
            return worth;
        }

        float strike = worth;

        if (floorPercent > 0.0f) {
            strike = Math.max(strike, maxHealth * floorPercent / 100.0f);
        }

        // The cap is applied after the floor, so when the floor exceeds the cap, the cap wins.
        if (capPercent > 0.0f) {
            strike = Math.min(strike, maxHealth * capPercent / 100.0f);
        }

        return strike;
    }

    /**
     * A shadow strike — {@link #divineStrike} with the Monarch floor/cap scaled by {@code shadowCapPercent}.
     * {@code 0} or less deals nothing.
     */
    public static float shadowStrike(float worth, float maxHealth, int shadowCapPercent) {
        if (!(worth > 0.0f) || !(maxHealth > 0.0f)) {
            return worth;
        }
        if (shadowCapPercent <= 0) {
            return 0.0f;
        }
        // Example: shadowCapPercent 50 gives a floor of 4% and a cap of 6% of max health.
        float scale = shadowCapPercent / 100.0f;
        return divineStrike(worth, maxHealth, MONARCH_STRIKE_FLOOR_PERCENT * scale,
                MONARCH_STRIKE_CAP_PERCENT * scale);
    }
}
