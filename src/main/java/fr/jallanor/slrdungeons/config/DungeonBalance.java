package fr.jallanor.slrdungeons.config;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;

import java.util.EnumMap;
import java.util.Map;

/**
 * Dungeon balance formulas: per-rank and per-tier stat tables for dungeon mobs, plus the
 * rank curves that a config percent bends toward 1.0.
 */
public final class DungeonBalance {

    private DungeonBalance() {}

    /** Engine-wide health ceiling for dungeon mobs, in vanilla HP. */
    public static final double ENGINE_MAX_HEALTH = 1024.0;

    /**
     * Base-stat bands {@code [low, high]} per rank and MobTier, interpolated by a position
     * in {@code [0, 1]}. Health has one table per tier; damage has a BOSS table and a shared
     * table for the other tiers.
     */
    private static final Map<DungeonRank, double[]> NORMAL_HEALTH = new EnumMap<>(DungeonRank.class);
    private static final Map<DungeonRank, double[]> ELITE_HEALTH = new EnumMap<>(DungeonRank.class);
    private static final Map<DungeonRank, double[]> MINI_BOSS_HEALTH = new EnumMap<>(DungeonRank.class);
    private static final Map<DungeonRank, double[]> BOSS_HEALTH = new EnumMap<>(DungeonRank.class);
    private static final Map<DungeonRank, double[]> NORMAL_DAMAGE = new EnumMap<>(DungeonRank.class);
    private static final Map<DungeonRank, double[]> BOSS_DAMAGE = new EnumMap<>(DungeonRank.class);
    static {
        // Every table lists all nine ranks, and get() on a missing rank returns null, which makes
        // lerp throw. The rank switches below have no default, so a new DungeonRank fails to
        // compile there until each table also gets a row.
        NORMAL_HEALTH.put(DungeonRank.E, new double[] { 24, 48 });
        NORMAL_HEALTH.put(DungeonRank.D, new double[] { 46, 90 });
        NORMAL_HEALTH.put(DungeonRank.C, new double[] { 90, 167 });
        NORMAL_HEALTH.put(DungeonRank.B, new double[] { 150, 263 });
        NORMAL_HEALTH.put(DungeonRank.A, new double[] { 220, 353 });
        NORMAL_HEALTH.put(DungeonRank.S, new double[] { 270, 383 });
        NORMAL_HEALTH.put(DungeonRank.SS, new double[] { 330, 440 });
        NORMAL_HEALTH.put(DungeonRank.NATIONAL, new double[] { 400, 500 });
        NORMAL_HEALTH.put(DungeonRank.GOD, new double[] { 470, 560 });

        ELITE_HEALTH.put(DungeonRank.E, new double[] { 55, 107 });
        ELITE_HEALTH.put(DungeonRank.D, new double[] { 100, 195 });
        ELITE_HEALTH.put(DungeonRank.C, new double[] { 175, 325 });
        ELITE_HEALTH.put(DungeonRank.B, new double[] { 300, 477 });
        ELITE_HEALTH.put(DungeonRank.A, new double[] { 420, 615 });
        ELITE_HEALTH.put(DungeonRank.S, new double[] { 520, 670 });
        ELITE_HEALTH.put(DungeonRank.SS, new double[] { 500, 630 });
        ELITE_HEALTH.put(DungeonRank.NATIONAL, new double[] { 460, 565 });
        ELITE_HEALTH.put(DungeonRank.GOD, new double[] { 390, 470 });

        MINI_BOSS_HEALTH.put(DungeonRank.E, new double[] { 68, 135 });
        MINI_BOSS_HEALTH.put(DungeonRank.D, new double[] { 125, 247 });
        MINI_BOSS_HEALTH.put(DungeonRank.C, new double[] { 215, 407 });
        MINI_BOSS_HEALTH.put(DungeonRank.B, new double[] { 370, 560 });
        MINI_BOSS_HEALTH.put(DungeonRank.A, new double[] { 500, 657 });
        MINI_BOSS_HEALTH.put(DungeonRank.S, new double[] { 600, 697 });
        MINI_BOSS_HEALTH.put(DungeonRank.SS, new double[] { 560, 654 });
        MINI_BOSS_HEALTH.put(DungeonRank.NATIONAL, new double[] { 500, 572 });
        MINI_BOSS_HEALTH.put(DungeonRank.GOD, new double[] { 420, 475 });

        BOSS_HEALTH.put(DungeonRank.E, new double[] { 170, 252 });
        BOSS_HEALTH.put(DungeonRank.D, new double[] { 300, 400 });
        BOSS_HEALTH.put(DungeonRank.C, new double[] { 440, 545 });
        BOSS_HEALTH.put(DungeonRank.B, new double[] { 520, 595 });
        BOSS_HEALTH.put(DungeonRank.A, new double[] { 570, 625 });
        BOSS_HEALTH.put(DungeonRank.S, new double[] { 600, 638 });
        BOSS_HEALTH.put(DungeonRank.SS, new double[] { 540, 567 });
        BOSS_HEALTH.put(DungeonRank.NATIONAL, new double[] { 430, 459 });
        BOSS_HEALTH.put(DungeonRank.GOD, new double[] { 310, 332 });

        NORMAL_DAMAGE.put(DungeonRank.E, new double[] { 4, 7 });
        NORMAL_DAMAGE.put(DungeonRank.D, new double[] { 7, 11 });
        NORMAL_DAMAGE.put(DungeonRank.C, new double[] { 11, 18 });
        NORMAL_DAMAGE.put(DungeonRank.B, new double[] { 18, 26 });
        NORMAL_DAMAGE.put(DungeonRank.A, new double[] { 26, 37 });
        NORMAL_DAMAGE.put(DungeonRank.S, new double[] { 38, 51 });
        NORMAL_DAMAGE.put(DungeonRank.SS, new double[] { 59, 74 });
        NORMAL_DAMAGE.put(DungeonRank.NATIONAL, new double[] { 86, 101 });
        NORMAL_DAMAGE.put(DungeonRank.GOD, new double[] { 262, 292 });

        BOSS_DAMAGE.put(DungeonRank.E, new double[] { 9, 13 });
        BOSS_DAMAGE.put(DungeonRank.D, new double[] { 14, 20 });
        BOSS_DAMAGE.put(DungeonRank.C, new double[] { 21, 29 });
        BOSS_DAMAGE.put(DungeonRank.B, new double[] { 30, 42 });
        BOSS_DAMAGE.put(DungeonRank.A, new double[] { 43, 60 });
        BOSS_DAMAGE.put(DungeonRank.S, new double[] { 62, 84 });
        BOSS_DAMAGE.put(DungeonRank.SS, new double[] { 88, 110 });
        BOSS_DAMAGE.put(DungeonRank.NATIONAL, new double[] { 130, 155 });
        BOSS_DAMAGE.put(DungeonRank.GOD, new double[] { 520, 550 });
    }

    /**
     * Absolute armour and toughness per rank from SS up, indexed by MobTier ordinal
     * {@code [NORMAL, ELITE, MINI_BOSS, BOSS]}.
     */
    private static final Map<DungeonRank, double[]> ARMOUR_ABOVE_S = new EnumMap<>(DungeonRank.class);
    private static final Map<DungeonRank, double[]> TOUGHNESS = new EnumMap<>(DungeonRank.class);
    static {
        // Each array holds four values in MobTier declaration order and is read by ordinal().
        // Reordering MobTier changes which value a tier gets, and adding a tier overruns the
        // array.
        ARMOUR_ABOVE_S.put(DungeonRank.SS, new double[] { 13.00, 14.90, 16.75, 17.95 });
        ARMOUR_ABOVE_S.put(DungeonRank.NATIONAL, new double[] { 14.00, 15.60, 16.95, 17.35 });
        ARMOUR_ABOVE_S.put(DungeonRank.GOD, new double[] { 14.25, 15.50, 16.35, 16.20 });
        TOUGHNESS.put(DungeonRank.SS, new double[] { 0, 0, 1, 2 });
        TOUGHNESS.put(DungeonRank.NATIONAL, new double[] { 1, 2, 3, 5 });
        TOUGHNESS.put(DungeonRank.GOD, new double[] { 2, 4, 5, 8 });
    }

    /**
     * MobTier damage step. BOSS reads its own damage band ({@link #BOSS_DAMAGE}), so it stays
     * at 1.0 here.
     */
    public static double tierDamageMultiplier(MobTier tier) {
        return switch (tier) {
            case NORMAL -> 1.0;
            case ELITE -> 1.3;
            case MINI_BOSS -> 1.55;
            // BOSS stays 1.0 because BOSS_DAMAGE already carries the boss step. A higher value
            // here would scale boss damage twice.
            case BOSS -> 1.0;
        };
    }

    /** Sovereign strike multiplier per rank; ranks other than SS and NATIONAL read 0.65. */
    public static double sovereignStrikeMultiplier(DungeonRank rank) {
        return switch (rank) {
            case SS -> 2.5;
            case NATIONAL -> 2.6;
            // Every other rank, GOD included, gets 0.65, which is below 1.0.
            default -> 0.65;
        };
    }

    /** The rank's health curve. SS/NATIONAL/GOD stay at 1.0 and rely on their own bands. */
    public static double rankHealthCurve(DungeonRank rank) {
        return switch (rank) {
            // At 1.0, bend() returns 1.0 for any percent, so the config percent leaves these ranks
            // unchanged unless the boss curve applies.
            case SS, NATIONAL, GOD -> 1.0;
            case E, D -> 1.0;
            case C -> 1.1;
            case B -> 1.25;
            case A -> 1.45;
            case S -> 1.7;
        };
    }

    /** Extra curve compounded on BOSS health. */
    public static double bossHealthCurve(DungeonRank rank) {
        return switch (rank) {
            // For SS and up the rank curve is 1.0, so this value alone sets their BOSS factor,
            // e.g. 1.4 for GOD.
            case SS -> 1.3;
            case NATIONAL -> 1.35;
            case E, D, C -> 1.0;
            case B -> 1.05;
            case A -> 1.1;
            case S -> 1.15;
            case GOD -> 1.4;
        };
    }

    /** The rank's damage curve; flatter than the health curve. E, D and GOD stay at 1.0. */
    public static double rankDamageCurve(DungeonRank rank) {
        return switch (rank) {
            case SS -> 1.28;
            case NATIONAL -> 1.35;
            case E, D -> 1.0;
            case C -> 1.05;
            case B -> 1.1;
            case A -> 1.16;
            case S -> 1.22;
            case GOD -> 1.0;
        };
    }

    /** Bends a curve toward the flat 1.0 line by {@code percent} (100 = full effect, 0 = flat;
     *  negative percents count as 0). */
    public static double bend(double factor, int percent) {
        // The percent scales the distance from 1.0: factor 1.45 gives 1.225 at 50 and 1.0 at 0.
        // Percents above 100 push past the curve, so 200 gives 1.9.
        return 1.0 + (factor - 1.0) * Math.max(0, percent) / 100.0;
    }

    /** Final health multiplier = rank curve × boss extra, bent by the config percent. */
    public static double rankHealthFactor(DungeonRank rank, MobTier tier, int percent) {
        // The boss extra is multiplied in before bending, so the percent bends the product: S BOSS
        // is 1.7 × 1.15 = 1.955, which becomes 1.4775 at 50 percent.
        double factor = rankHealthCurve(rank) * (tier == MobTier.BOSS ? bossHealthCurve(rank) : 1.0);
        return bend(factor, percent);
    }

    /** Final damage multiplier = rank curve, bent by the config percent. */
    public static double rankDamageFactor(DungeonRank rank, int percent) {
        return bend(rankDamageCurve(rank), percent);
    }

    /**
     * Base health for a mob, interpolated by {@code position} across the band of
     * {@code rank} and {@code tier}.
     */
    public static double baseHealth(DungeonRank rank, MobTier tier, double position) {
        return lerp(healthBand(rank, tier), position);
    }

    private static double[] healthBand(DungeonRank rank, MobTier tier) {
        return switch (tier) {
            case NORMAL -> NORMAL_HEALTH.get(rank);
            case ELITE -> ELITE_HEALTH.get(rank);
            case MINI_BOSS -> MINI_BOSS_HEALTH.get(rank);
            case BOSS -> BOSS_HEALTH.get(rank);
        };
    }

    /**
     * Base damage for a mob, interpolated by {@code position} across the rank's band and
     * multiplied by the tier's damage step.
     */
    public static double baseDamage(DungeonRank rank, MobTier tier, double position) {
        // Non-BOSS tiers share NORMAL_DAMAGE and differ only by the tier step: ELITE at C with
        // position 0 gives 11 × 1.3 = 14.3.
        double[] band = (tier == MobTier.BOSS) ? BOSS_DAMAGE.get(rank) : NORMAL_DAMAGE.get(rank);
        return lerp(band, position) * tierDamageMultiplier(tier);
    }

    /**
     * Base armour for a mob: the table for ranks from SS up, otherwise 2.2 per rank step
     * above the first plus 2 per tier step above NORMAL.
     */
    public static double baseArmour(DungeonRank rank, MobTier tier) {
        double[] above = ARMOUR_ABOVE_S.get(rank);
        // SS, NATIONAL and GOD take the table value and skip the formula below.
        if (above != null) return above[tier.ordinal()];
        // If numeric() returns 3, NORMAL gets 4.4 and BOSS gets 10.4.
        double rankArmour = (rank.numeric() - 1) * 2.2;
        return switch (tier) {
            case NORMAL -> rankArmour;
            case ELITE -> rankArmour + 2.0;
            case MINI_BOSS -> rankArmour + 4.0;
            case BOSS -> rankArmour + 6.0;
        };
    }

    /** Base toughness: 0 below SS, then the per-tier table. */
    public static double baseToughness(DungeonRank rank, MobTier tier) {
        double[] table = TOUGHNESS.get(rank);
        // Ranks without a TOUGHNESS row, everything below SS, get 0.
        if (table == null) return 0.0;
        return table[tier.ordinal()];
    }

    /** Lower bound on the GOD endurance share. */
    private static final double GOD_SHARE_FLOOR = 0.005;

    /** Share of damage a GOD-rank mob takes per MobTier. */
    public static double godDamageTaken(MobTier tier) {
        if (tier == null) return 1.0; // no tier: full damage
        return switch (tier) {
            case NORMAL -> 0.40;
            case ELITE -> 0.30;
            case MINI_BOSS -> 0.18;
            case BOSS -> 0.08;
        };
    }

    /**
     * Party-scaled damage share for a GOD-rank mob, clamped to {@code [GOD_SHARE_FLOOR, 1]}.
     *
     * @param endurancePercent endurance percent; 0 or less gives the full share
     * @param partyScale party factor; values below 1 count as 1
     */
    public static double godEnduranceShare(MobTier tier, int endurancePercent, double partyScale) {
        if (endurancePercent <= 0) return 1.0;
        double party = partyScale > 1.0 ? partyScale : 1.0;
        // Share = tier share × 100 / percent / party. BOSS at 100 percent with party 2 gives 0.08
        // / 2 = 0.04. NORMAL at 30 percent with party 1 gives 1.33, clamped to 1.0. A null tier
        // starts from 1.0.
        double share = godDamageTaken(tier) * 100.0 / endurancePercent / party;
        return Math.max(GOD_SHARE_FLOOR, Math.min(1.0, share));
    }

    /**
     * Share of a blow a boss's ward removes when the blow is of the family its current phase
     * wards ({@code 1 - share} is what gets through). It grows with the rank, so a high boss has
     * to be fought with every kind of hit; 0 or less turns the ward off.
     */
    public static double wardedShare(DungeonRank rank) {
        // An S boss takes 55% of a warded hit: 10 damage becomes 5.5. GOD bosses apply theirs
        // after armour, so their share is read against the armoured blow.
        return switch (rank) {
            case E -> 0.15;
            case D -> 0.20;
            case C -> 0.25;
            case B -> 0.30;
            case A -> 0.35;
            case S -> 0.45;
            case SS -> 0.50;
            case NATIONAL -> 0.55;
            case GOD -> 0.60;
        };
    }

    /** Knockback resistance per MobTier — higher tiers shrug off more. */
    public static double baseKnockbackResistance(MobTier tier) {
        // Values stay within 0..1, the range of the vanilla knockback resistance attribute.
        return switch (tier) {
            case NORMAL -> 0.0;
            case ELITE -> 0.25;
            case MINI_BOSS -> 0.55;
            case BOSS -> 0.8;
        };
    }

    /**
     * Sub-linear multiplier by party size:
     *
     *   1 → 1.00  ·  2 → 1.50  ·  3 → 1.90  ·  4 → 2.25  ·  5+ → 2.55 + 0.25/extra
     */
    public static double partyScaling(int players) {
        // Counts of 0 or less count as 1. The default branch only sees 6 or more and uses the raw
        // count: 7 players gives 2.55 + 0.5 = 3.05.
        return switch (Math.max(1, players)) {
            case 1 -> 1.00;
            case 2 -> 1.50;
            case 3 -> 1.90;
            case 4 -> 2.25;
            case 5 -> 2.55;
            default -> 2.55 + 0.25 * (players - 5);
        };
    }

    /** Monster XP: a fifth of the rank's max level (rounded), times a per-tier factor. */
    public static int baseXp(DungeonRank rank, MobTier tier) {
        // Rounding happens twice. With maxLevel 12 this gives 2.4 → 2, so an ELITE gets round(2 ×
        // 2.5) = 5 rather than round(12 / 5 × 2.5) = 6.
        int rankXp = (int) Math.round(rank.maxLevel() / 5.0);
        double tierFactor = switch (tier) {
            case NORMAL -> 1.0;
            case ELITE -> 2.5;
            case MINI_BOSS -> 6.0;
            case BOSS -> 12.0;
        };
        return (int) Math.round(rankXp * tierFactor);
    }

    /** Linear interpolation of {@code band[0]..band[1]} at {@code position ∈ [0,1]} (clamped). */
    private static double lerp(double[] band, double position) {
        // Clamping stops extrapolation: on {24, 48}, position 1.5 gives 48 and 0.5 gives 36.
        double f = Math.max(0.0, Math.min(1.0, position));
        return band[0] + (band[1] - band[0]) * f;
    }
}
