package fr.jallanor.slrdungeons.progress;

import net.minecraft.ChatFormatting;

/**
 * The career rungs. Order is the path; each carries the health and damage bonus it grants.
 */
public enum Ascension {

    /**
     * Declaration order is the path, since next() steps by ordinal. Bonuses are fractions of the
     * base value: 0.50 adds half the base.
     */
    HUNTER("hunter", ChatFormatting.GRAY, 0.0, 0.0),
    S_RANK("s_rank", ChatFormatting.GOLD, 0.04, 0.03),
    NATIONAL("national", ChatFormatting.YELLOW, 0.10, 0.07),
    VESSEL("vessel", ChatFormatting.AQUA, 0.18, 0.12),
    AWAKENED_VESSEL("awakened_vessel", ChatFormatting.DARK_AQUA, 0.26, 0.18),
    RULER_CANDIDATE("ruler_candidate", ChatFormatting.LIGHT_PURPLE, 0.36, 0.25),
    TRUE_MONARCH("true_monarch", ChatFormatting.DARK_PURPLE, 0.50, 0.35);

    private final String id;
    private final ChatFormatting colour;
    private final double healthBonus;
    private final double damageBonus;

    Ascension(String id, ChatFormatting colour, double healthBonus, double damageBonus) {
        this.id = id;
        this.colour = colour;
        this.healthBonus = healthBonus;
        this.damageBonus = damageBonus;
    }

    public String id() {
        return id;
    }

    public ChatFormatting colour() {
        return colour;
    }

    public double healthBonus() {
        return healthBonus;
    }

    public double damageBonus() {
        return damageBonus;
    }

    public String nameKey() {
        return "ascension.slrdungeons." + id;
    }

    public String riseKey() {
        return "ascension.slrdungeons." + id + ".rise";
    }

    public String requirementKey() {
        return "ascension.slrdungeons." + id + ".next";
    }

    /** The rung ahead; the true monarch has none and returns itself. */
    public Ascension next() {
        Ascension[] all = values();
        // TRUE_MONARCH must stay last. Otherwise ordinal() + 1 on the real last constant throws
        // ArrayIndexOutOfBoundsException.
        return this == TRUE_MONARCH ? this : all[ordinal() + 1];
    }

    /** The rung named by its id; the hunter where nothing matches. */
    public static Ascension byId(String id) {
        // The match ignores case. A null or unknown id matches nothing and falls through to
        // HUNTER.
        for (Ascension step : values()) {
            if (step.id.equalsIgnoreCase(id)) {
                return step;
            }
        }
        return HUNTER;
    }
}
