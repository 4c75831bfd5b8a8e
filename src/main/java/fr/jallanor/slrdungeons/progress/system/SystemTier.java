package fr.jallanor.slrdungeons.progress.system;

import fr.jallanor.slrdungeons.progress.MonarchPower;
import fr.jallanor.slrdungeons.progress.Skill;

/**
 * The rungs of the System's evolution. Each tier is a real power level —
 * larger frames — plus the features listed in {@link SystemFeature} that
 * unlock as the tier climbs.
 *
 * <p>Tiers are reached by the System points invested in skills and the court.
 */
public enum SystemTier {
    /**
     * Columns: points needed, ARGB accent, health, speed and damage percents. Thresholds must rise
     * with declaration order, because forInvested and every ordinal-based value depend on it.
     */
    NASCENT      (0,   0xFF8A94AD,  0,  0,  0),
    AWAKENED     (3,   0xFF79A8E8,  2,  0,  2),
    PLAYER       (8,   0xFF5FC3F0,  4,  1,  3),
    SECOND_AWAKENING (15, 0xFF5AD8D0, 6, 2, 5),
    NECROMANCER  (24,  0xFF8FA8FF,  8,  3,  7),
    COMMANDER    (35,  0xFFA88CFF, 10,  4,  9),
    SOVEREIGN    (48,  0xFFC27CFF, 13,  5, 11),
    VESSEL       (64,  0xFFEAD29C, 16,  6, 13),
    MONARCH      (82,  0xFFE36BFF, 19,  7, 16),
    SHADOW_MONARCH(100, 0xFF9B5CFF, 22, 8, 20);

    private final int invested;
    private final int accent;
    private final int healthPercent;
    private final int speedPercent;
    private final int damagePercent;

    SystemTier(int invested, int accent, int health, int speed, int damage) {
        this.invested = invested;
        this.accent = accent;
        this.healthPercent = health;
        this.speedPercent = speed;
        this.damagePercent = damage;
    }

    /** Invested System points needed to reach this tier. */
    public int invested() {
        return invested;
    }

    public int accent() {
        return accent;
    }

    public int healthPercent() {
        return healthPercent;
    }

    public int speedPercent() {
        return speedPercent;
    }

    public int damagePercent() {
        return damagePercent;
    }

    public int number() {
        return ordinal();
    }

    public String id() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public String nameKey(boolean shadowMonarch) {
        String key = "system.slrdungeons.tier." + id();
        // SHADOW_MONARCH reached without the shadowMonarch flag uses the ".ruler" key instead.
        return this == SHADOW_MONARCH && !shadowMonarch ? key + ".ruler" : key;
    }

    public String voiceKey() {
        return "system.slrdungeons.tier." + id() + ".voice";
    }

    public SystemTier next() {
        SystemTier[] tiers = values();
        // The top tier returns itself, which is what atTop tests.
        return ordinal() + 1 < tiers.length ? tiers[ordinal() + 1] : this;
    }

    public boolean atTop() {
        return next() == this;
    }

    public static SystemTier forInvested(int invested) {
        SystemTier reached = NASCENT;
        // The last threshold met wins, so 40 points gives COMMANDER (35). Negative totals stay
        // NASCENT.
        for (SystemTier tier : values()) if (invested >= tier.invested) reached = tier;
        return reached;
    }

    public static SystemTier byNumber(int number) {
        SystemTier[] tiers = values();
        // Out-of-range numbers clamp: -3 gives NASCENT and 99 gives SHADOW_MONARCH.
        return tiers[Math.max(0, Math.min(tiers.length - 1, number))];
    }

    /** Points spent to bring a skill to the given level, capped at {@code Integer.MAX_VALUE}. */
    public static int skillCost(Skill skill, int level) {
        // Levels are clamped to 0..100000. A negative level costs nothing.
        int taken = Math.max(0, Math.min(level, 100000));
        long total = 0L;
        // A linear cost curve (1, 2, 3, ...) sums in closed form.
        if (skill.costOf(taken) == Math.max(1, taken) && skill.costOf(1) == 1) {
            total = (long) taken * (taken + 1) / 2L;
        } else {
            for (int next = 1; next <= taken; next++) total += skill.costOf(next);
        }
        // Summed in a long. At 100000 levels the sum is 5,000,050,000, capped to
        // Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /** Total points invested across all skill levels plus what the court took. */
    public static int invested(int[] levels, int courtSpent) {
        // Negative court spending counts as zero.
        long total = Math.max(0, courtSpent);
        Skill[] skills = Skill.values();
        // Levels pair with Skill by index. A null array counts only the court, and entries beyond
        // the skill count are ignored.
        for (int index = 0; index < skills.length && levels != null && index < levels.length; index++) {
            total += skillCost(skills[index], levels[index]);
        }
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /** Points the whole court costs, as given by {@link MonarchPower#everything()}. */
    public static int wholeCourt() {
        return MonarchPower.everything();
    }

    // ---- Per-tier sub-features ----

    /** System Commander: Legion upkeep you pay less of. */
    public int legionDiscountPercent() {
        return switch (this) {
            case COMMANDER  -> 10;
            case SOVEREIGN  -> 15;
            case VESSEL     -> 20;
            case MONARCH    -> 25;
            case SHADOW_MONARCH -> 30;
            default         -> 0;
        };
    }

    /** How many shadows you may hold at once. */
    public int shadowSlots() {
        // No default here, so adding a tier without a case fails to compile.
        return switch (this) {
            case NASCENT -> 0;
            case AWAKENED -> 2;
            case PLAYER -> 4;
            case SECOND_AWAKENING -> 6;
            case NECROMANCER -> 9;
            case COMMANDER -> 12;
            case SOVEREIGN -> 16;
            case VESSEL -> 20;
            case MONARCH -> 25;
            case SHADOW_MONARCH -> 30;
        };
    }

    /** Arise cut in percent, granted from the Sovereign tier up. */
    public int ariseCutPercent() {
        return switch (this) {
            case SOVEREIGN      -> 15;
            case VESSEL         -> 20;
            case MONARCH        -> 25;
            case SHADOW_MONARCH -> 30;
            default             -> 0;
        };
    }

    /** Item-pickup magnet radius in blocks (0 = off). */
    public int magnetRadius() {
        // Starts at NECROMANCER with radius 4 and grows by one per tier. MONARCH and
        // SHADOW_MONARCH both cap at 8.
        return ordinal() < NECROMANCER.ordinal() ? 0 : Math.min(8, ordinal());
    }

    /**
     * Mana restored once each sense cycle, in permille (1/1000) of the
     * maximum (0 = off).
     */
    public int manaCurrentPermille() {
        return switch (this) {
            case VESSEL         -> 10;
            case MONARCH        -> 15;
            case SHADOW_MONARCH -> 25;
            default             -> 0;
        };
    }

    /** How many halo particles orbit the bearer. */
    public int auraParticles() {
        // AWAKENED gets 4 particles and SHADOW_MONARCH gets 20.
        return ordinal() == 0 ? 0 : 2 + ordinal() * 2;
    }

    /** The daily goal the System sets, climbing with the tier. */
    public int dailyGoal() {
        // From 15 at NASCENT up to 42 at SHADOW_MONARCH. The reward climbs from 40 to 220.
        return 15 + ordinal() * 3;
    }

    /** The reward for meeting the daily goal, climbing with the tier. */
    public int dailyReward() {
        return 40 + ordinal() * 20;
    }

    public boolean unlocks(SystemFeature feature) {
        // A null feature unlocks nothing. Otherwise any tier at or above the feature's tier
        // unlocks it.
        return feature != null
                && ordinal() >= feature.tier().ordinal();
    }
}
