package fr.jallanor.slrdungeons.army;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * What a veteran soldier has learned - one perk per shadow, rolled from the same seed as his
 * title.
 */
public enum VeteranPerk {

    /** A share of his own damage returns as health. */
    LIFESTEAL,
    /** Extra armour toughness. */
    TOUGHNESS,
    /** Extra knockback resistance. */
    STEADFAST,
    FIREPROOF,
    SWIFT;

    /** Fraction of a veteran's own damage returned as health. */
    public static final float LIFESTEAL_SHARE = 0.05f;

    /** Extra armour toughness on top of whatever the soldier already has. */
    public static final double TOUGHNESS_AMOUNT = 1.0;

    /** Bonus knockback resistance. */
    public static final double STEADFAST_AMOUNT = 0.3;

    public static final int SWIFT_TICKS = 3;

    /** Stable id, safe to store, to send on the wire and to translate. */
    public String id() {
        // The id is the lower-cased constant name, so renaming a constant changes the ids already
        // stored in records.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Translation key of the perk's name. */
    public String nameKey() {
        // For example, LIFESTEAL gives "army.slrdungeons.perk.lifesteal".
        return "army.slrdungeons.perk." + id();
    }

    /** Translation key of the perk's description. */
    public String descKey() {
        return nameKey() + ".desc";
    }

    @Nullable
    public static VeteranPerk byId(@Nullable String id) {
        // A null, empty or unrecognised id gives null. The match is case-sensitive and expects the
        // lower-case form from id().
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (VeteranPerk perk : values()) {
            if (perk.id().equals(id)) {
                return perk;
            }
        }
        return null;
    }
}
