package fr.jallanor.slrdungeons.loot.hunter;

import fr.jallanor.slrdungeons.api.DungeonRank;

/**
 * The numbers behind the hunter kit — the drop odds, the mana rule, the scroll reach — kept in one
 * place so the balance is read and changed in one place.
 */
public final class HunterItemRules {

    private HunterItemRules() {}

    // ---- Drops (per kill, rolled independently) ---------------------------------------------------

    /** A boss's chance to drop a Golden Key. */
    public static final double GOLDEN_KEY_CHANCE = 0.04;

    /** A boss's chance to drop a Return Scroll. */
    public static final double RETURN_SCROLL_CHANCE = 0.06;

    /** A boss's chance to drop an Awakening Stone. */
    public static final double AWAKENING_STONE_CHANCE = 0.03;

    /** A boss's chance to drop a relic — only ever from floor {@link #RELIC_FROM} up. */
    public static final double RELIC_CHANCE = 0.015;

    /** The first floor that can drop a relic. */
    public static final DungeonRank RELIC_FROM = DungeonRank.A;

    /** A mini-boss's chance to drop a bit of essence. */
    public static final double MINI_BOSS_ESSENCE_CHANCE = 0.35;

    /** A mini-boss's chance to drop a map fragment. */
    public static final double MINI_BOSS_FRAGMENT_CHANCE = 0.10;

    /** An elite's chance to drop a map fragment. */
    public static final double ELITE_FRAGMENT_CHANCE = 0.04;

    // ---- Potions -----------------------------------------------------------------------------------

    /** What one Mana Draught restores, as a share of the tank — 40%. */
    public static final double MANA_SHARE = 0.40;

    /** The floor under {@link #MANA_SHARE}, so a barely-trained hunter's draught is still worth opening. */
    public static final double MANA_FLOOR = 20.0D;

    /** Ticks before the mana draught can be drunk again — 45 seconds. */
    public static final int MANA_COOLDOWN_TICKS = 900;

    // ---- Return Scroll -----------------------------------------------------------------------------

    /** Ticks of channelling — 3 seconds. */
    public static final int SCROLL_CHANNEL_TICKS = 60;

    /** Ticks since the last fight a scroll must wait before it may be used — 10 seconds. */
    public static final int SCROLL_COMBAT_LOCKOUT_TICKS = 200;

    /** Blocks from a boss inside which a scroll will not open. */
    public static final double SCROLL_BOSS_REACH = 32.0D;

    /** Ticks before a scroll can be used again — one minute. */
    public static final int SCROLL_COOLDOWN_TICKS = 1200;

    // ---- Awakening Stone ---------------------------------------------------------------------------

    /**
     * How many level-ups' worth of XP an Awakening Stone grants, measured at the level-up requirement
     * at the floor of its player's rank band ({@link HunterItemRules#band}). Scaled by
     * {@link fr.jallanor.slrdungeons.config.SlrGameRules#HUNTER_XP} by its caller, not here.
     */
    public static final double AWAKENING_LEVELS_WORTH = 1.5D;

    /** Ticks before an Awakening Stone can be used again — five minutes. */
    public static final int AWAKENING_COOLDOWN_TICKS = 6000;

    // ---- Craftable relic imitations ---------------------------------------------------------------

    /** Ember Heart imitation: damage bonus. */
    public static final float EMBER_DAMAGE_BONUS = 0.08F;

    /** Frost Eye imitation: chance a hit briefly slows the one it lands on. */
    public static final double FROST_SLOW_CHANCE = 0.15;

    /** Frost Eye imitation: how long that slow lasts, in ticks. */
    public static final int FROST_SLOW_TICKS = 40;

    /** Iron Will imitation: knockback value. */
    public static final double IRON_WILL_KNOCKBACK = 0.25;

    /** Iron Will imitation: health value. */
    public static final double IRON_WILL_HEALTH = 4.0;

    /** Hunter's Eye imitation: gate range, in blocks. */
    public static final double EYE_GATE_RANGE = 32.0D;

    /** Hunter's Eye imitation: place range, in blocks. */
    public static final double EYE_PLACE_RANGE = 64.0D;

    /** The essence a boss of {@code rank} is worth — {@code 1 + numeric/2}. */
    public static int essenceFor(DungeonRank rank) {
        // Integer division rounds down: numeric 5 gives 1 + 2 = 3, and numeric 0 still gives 1.
        return 1 + rank.numeric() / 2;
    }

    /**
     * What a use restores, given the tank it is restoring into: {@link #MANA_SHARE} of it, never less
     * than {@link #MANA_FLOOR}.
     */
    public static double manaRestored(double maximum) {
        // A negative tank counts as 0. A 30-mana tank gives 12, which is raised to the floor of
        // 20, while a 100-mana tank gives 40.
        return Math.max(MANA_FLOOR, Math.max(0.0D, maximum) * MANA_SHARE);
    }

    /**
     * The rank band a player's level puts them in — the <em>highest</em> {@link DungeonRank} whose
     * minimum level they meet, {@link DungeonRank#E} when they meet none.
     */
    public static DungeonRank band(int level) {
        // When no rank's minimum is met, the result is E.
        DungeonRank best = DungeonRank.E;
        for (DungeonRank rank : DungeonRank.values()) {
            // The last match in declaration order wins. It is the highest band only if the ranks
            // are declared in rising minLevel order.
            if (rank.minLevel() <= level) best = rank;
        }
        return best;
    }

    /**
     * The XP an Awakening Stone grants: {@link HunterItemRules#AWAKENING_LEVELS_WORTH levels-worth}
     * of {@code bandRequirement} (passed in, not looked up here, so this stays a pure function of two
     * numbers), scaled by {@code scale}. Never negative, even handed a negative input.
     */
    public static int awakeningXp(double bandRequirement, double scale) {
        // Both inputs are clamped at zero before rounding. A requirement of 200 at scale 1.0 gives
        // 300, and at scale 0.5 gives 150.
        return (int) Math.round(Math.max(0.0D, bandRequirement) * AWAKENING_LEVELS_WORTH
                * Math.max(0.0D, scale));
    }
}
