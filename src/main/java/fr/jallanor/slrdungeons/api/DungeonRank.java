package fr.jallanor.slrdungeons.api;

import net.minecraft.ChatFormatting;

/**
 * Public dungeon rank: a stable tier id, numeric ordinal, identity colour and level band.
 */
public enum DungeonRank {
    /**
     * Bands overlap (D starts at 10, below E's ceiling 15), so one level can belong to two ranks.
     * numeric starts at 1 and is separate from ordinal().
     */
    E("E", 1, ChatFormatting.GRAY, 1, 15),
    D("D", 2, ChatFormatting.GREEN, 10, 30),
    C("C", 3, ChatFormatting.AQUA, 25, 50),
    B("B", 4, ChatFormatting.LIGHT_PURPLE, 45, 75),
    A("A", 5, ChatFormatting.RED, 70, 110),
    S("S", 6, ChatFormatting.GOLD, 100, 180),
    /** SS sits above S, past SoloCraft's top tier. */
    SS("SS", 7, ChatFormatting.DARK_RED, 160, 220),
    NATIONAL("National", 8, ChatFormatting.DARK_PURPLE, 200, 280),
    /** GOD — the top of the ladder. */
    GOD("God", 9, ChatFormatting.WHITE, 260, 350);

    private final String id;
    private final int numeric;
    private final ChatFormatting colour;
    private final int minLevel;
    private final int maxLevel;

    DungeonRank(String id, int numeric, ChatFormatting colour, int minLevel, int maxLevel) {
        this.id = id;
        this.numeric = numeric;
        this.colour = colour;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
    }

    /** Stable, no-Minecraft-type tier id (e.g. {@code "SS"}). */
    public String id() {
        return id;
    }

    /** Numeric ordinal (E=1 … GOD=9). */
    public int numeric() {
        return numeric;
    }

    /** True past SoloCraft's own top tier (S). */
    public boolean beyondSoloCraft() {
        // Compares numeric values, so SS, NATIONAL and GOD are true, while S itself is false.
        return this.numeric > S.numeric;
    }

    /** This rank's identity colour. */
    public ChatFormatting colour() {
        return colour;
    }

    /** Level band — E [1,15] … SS -> 220, GOD -> 350. */
    public int minLevel() {
        return minLevel;
    }

    public int maxLevel() {
        return maxLevel;
    }

    /**
     * A level inside this rank's minLevel–maxLevel band, scaled by {@code fraction} (0 = the rank's floor,
     * 1 = its ceiling), clamped to that range.
     */
    public int levelAt(double fraction) {
        double f = Math.max(0.0, Math.min(1.0, fraction));
        // Worked example: C.levelAt(0.5) = 25 + (50 - 25) * 0.5 = 37.5, which rounds to 38. A
        // fraction of 2 is clamped to 1, giving 50.
        return (int) Math.round(minLevel + (maxLevel - minLevel) * f);
    }

    /** Lenient lookup by id or enum-name, case-insensitive ("ss" matches SS). Empty on unknown / blank. */
    public static java.util.Optional<DungeonRank> tryParse(String value) {
        if (value == null || value.isBlank()) {
            return java.util.Optional.empty();
        }
        // Upper-casing in Locale.ROOT keeps the mapping locale-independent. The mixed-case id
        // "National" therefore matches through name() instead.
        String norm = value.trim().toUpperCase(java.util.Locale.ROOT);
        for (DungeonRank r : values()) {
            if (r.id.equals(norm) || r.name().equals(norm)) {
                return java.util.Optional.of(r);
            }
        }
        return java.util.Optional.empty();
    }

    /** Ordinal reverse of {@link #numeric()}; never throws — an unknown ordinal falls back to E. */
    public static DungeonRank fromNumeric(int ordinal) {
        for (DungeonRank r : values()) {
            if (r.numeric == ordinal) {
                return r;
            }
        }
        // Zero, negative and values above 9 all land here.
        return E;
    }
}
