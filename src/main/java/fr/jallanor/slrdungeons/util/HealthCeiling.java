package fr.jallanor.slrdungeons.util;

import java.lang.reflect.Field;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

/**
 * Raises the global {@code minecraft:generic.max_health} ceiling so that God creatures
 * can carry more hit points than vanilla allows.
 *
 * <p>Minecraft caps max health at the {@code maxValue} of the {@code generic.max_health}
 * {@link RangedAttribute}. That limit lives in a private field of {@link RangedAttribute},
 * so it is rewritten reflectively.
 *
 * <p>The ceiling is global — it applies to every entity in the instance (players, mobs, the
 * lot). Read the effective maximum via {@link #engineMax()} / {@link #raised()}.
 *
 * <p>A failure degrades gracefully — God creatures are then clamped at the stock ceiling.
 * Idempotent: only ever raises the ceiling, never lowers it, and only tries once.
 */
public final class HealthCeiling {

    /** The health ceiling a raise targets. */
    public static final double CEILING = 1.0e6;

    private static final String MAX_FIELD = "maxValue";

    /** Set once a raise has been attempted, so a failing reflective write runs (and warns) once. */
    private static boolean attempted;

    private HealthCeiling() {}

    /** Raise the health ceiling to {@link #CEILING}, once. Safe to call from any thread, repeatedly. */
    public static synchronized void raise() {
        // The flag is set before any check, so an early return, a failed write or a write that did
        // not take is never retried in this process.
        if (attempted) return;
        attempted = true;
        if (!(Attributes.MAX_HEALTH.value() instanceof RangedAttribute ranged)) {
            // Not a RangedAttribute: there is no ceiling field to resize.
            SlrLog.warn("generic.max_health is a {}, not a RangedAttribute; its ceiling stays "
                    + "where it is and God creatures are clamped at it", Attributes.MAX_HEALTH.value().getClass().getName());
            return;
        }

        // Kept for the log lines, which report the ceiling the raise started from.
        double before = ranged.getMaxValue();
        // Only ever raises: a ceiling already at or above the target is left alone.
        if (before >= CEILING) {
            SlrLog.info("generic.max_health ceiling is already {}, not lowering it", before);
            return;
        }
        try {
            // The field is looked up on RangedAttribute itself, by the name in MAX_FIELD. If no
            // field of that name exists at runtime, the lookup throws and is handled below.
            Field field = RangedAttribute.class.getDeclaredField(MAX_FIELD);
            field.setAccessible(true);
            field.setDouble(ranged, CEILING);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Catch broadly: a failing field write on a hardened runtime must never take the
            // mod down at startup.
            SlrLog.warn("Could not raise the generic.max_health ceiling from {} ({}); "
                    + "God creatures stay clamped at it", before, e.toString());
            return;
        }

        // Read back through the getter, so a write that does not show there is warned about rather
        // than logged as a success.
        if (ranged.getMaxValue() < CEILING) {
            SlrLog.warn("Raising the generic.max_health ceiling did not take: it still reads {}",
                    ranged.getMaxValue());
            return;
        }
        SlrLog.info("generic.max_health ceiling raised from {} to {} so God creatures can exceed it",
                before, CEILING);
    }

    /**
     * The health ceiling living entities can currently carry: the value of
     * {@code generic.max_health}'s {@code maxValue}, or 1024 when it is not a ranged attribute.
     */
    public static double engineMax() {
        return Attributes.MAX_HEALTH.value() instanceof RangedAttribute ranged
                ? ranged.getMaxValue()
                : 1024.0D;
    }

    /**
     * Whether the ceiling is at least {@link #CEILING}. {@code false} means God creatures are
     * clamped to a lower ceiling.
     */
    public static boolean raised() {
        return Attributes.MAX_HEALTH.value() instanceof RangedAttribute ranged
                && ranged.getMaxValue() >= CEILING;
    }
}
