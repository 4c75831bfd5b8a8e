package fr.jallanor.slrdungeons.army;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * One order the Monarch can give the standing legion.
 */
public enum ArmyOrder {
    /** Hunt what the Hunter hunts. Only answerable with a target to give. */
    ATTACK,
    /** Hold the ground. */
    DEFEND,
    /** Guard. */
    GUARD,
    /** Come home. */
    RETURN;

    /** The lowercase word spoken on the command line and used in lang keys. */
    public String id() {
        // Locale.ROOT keeps the words stable whatever the server's default locale, so a Turkish
        // locale cannot turn "i" into a dotless form.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Translation key of the order's name. */
    public String nameKey() {
        return "army.slrdungeons.order." + id();
    }

    /** Translation key whispered back when the order is accepted. */
    public String confirmKey() {
        return "army.slrdungeons.order." + id() + ".confirm";
    }

    /**
     * The next order in the cycle that needs no target: DEFEND, GUARD, RETURN
     * and back to DEFEND. {@link #ATTACK} is left out and leads to DEFEND.
     */
    public ArmyOrder nextWithoutTarget() {
        // This switch has no default, so adding a constant fails to compile until it is placed in
        // the cycle.
        return switch (this) {
            case DEFEND -> GUARD;
            case GUARD -> RETURN;
            case ATTACK, RETURN -> DEFEND;
        };
    }

    /** Parses a command word, case aside. */
    @Nullable
    public static ArmyOrder byId(@Nullable String id) {
        if (id == null) {
            return null;
        }
        for (ArmyOrder order : values()) {
            // Case and surrounding spaces are ignored, so " Attack " parses as ATTACK. A null or
            // unknown word gives null.
            if (order.id().equalsIgnoreCase(id.trim())) {
                return order;
            }
        }
        return null;
    }
}
