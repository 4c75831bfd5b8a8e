// Stand-in for playerAnimator's dev.kosmx.playerAnim.core.util.Ease (not served by any registry): only what slrdungeons calls.
package dev.kosmx.playerAnim.core.util;

import java.util.function.DoubleUnaryOperator;

/** Easing curves from 0..1 to 0..1. */
public enum Ease {
    /**
     * These are only some of playerAnimator's curves: its quartic, quintic, exponential, circular,
     * back, elastic and bounce ones are missing.
     */
    LINEAR(t -> t),
    CONSTANT(t -> 0),
    INSINE(t -> 1 - Math.cos(t * Math.PI / 2)),
    OUTSINE(t -> Math.sin(t * Math.PI / 2)),
    INOUTSINE(t -> -(Math.cos(Math.PI * t) - 1) / 2),
    INQUAD(t -> t * t),
    OUTQUAD(t -> 1 - (1 - t) * (1 - t)),
    INOUTQUAD(t -> t < 0.5 ? 2 * t * t : 1 - Math.pow(-2 * t + 2, 2) / 2),
    INCUBIC(t -> t * t * t),
    OUTCUBIC(t -> 1 - Math.pow(1 - t, 3)),
    INOUTCUBIC(t -> t < 0.5 ? 4 * t * t * t : 1 - Math.pow(-2 * t + 2, 3) / 2);

    private final DoubleUnaryOperator curve;

    Ease(DoubleUnaryOperator curve) {
        this.curve = curve;
    }

    public float invoke(float t) {
        return (float) curve.applyAsDouble(t);
    }
}
