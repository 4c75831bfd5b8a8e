package fr.jallanor.slrdungeons.compat.huntersociety;

/**
 * Decides when a gate's dungeon is broken: {@link #MARGIN} ticks before the
 * gate's lifetime runs out.
 */
public final class GateClock {

	/** SoloCraft's gate lifetime in ticks, used when no other lifetime is known. */
	public static final double SOLOCRAFT_LIFETIME = 24000.0;

	/** How many ticks before the gate closes the break comes. */
	public static final double MARGIN = 20.0;

	private GateClock() {
	}

	/**
	 * The tick at which a gate that lives {@code lifetime} ticks is broken, never
	 * earlier than one tick. A NaN or non-positive lifetime counts as
	 * {@link #SOLOCRAFT_LIFETIME}; a gate that never closes gives
	 * {@link Double#MAX_VALUE}.
	 */
	public static double breakAt(double lifetime) {
		if (Double.isNaN(lifetime) || lifetime <= 0.0) {
			lifetime = SOLOCRAFT_LIFETIME;
		}
		// Infinite or MAX_VALUE lifetimes mean the gate never closes, so they skip the margin and
		// give MAX_VALUE.
		if (!Double.isInfinite(lifetime) && !(lifetime >= Double.MAX_VALUE)) {
			// A 24000-tick lifetime breaks at 23980; a 15-tick one would give -5, so it is held at
			// 1.
			return Math.max(1.0, lifetime - MARGIN);
		}
		return Double.MAX_VALUE;
	}
}
