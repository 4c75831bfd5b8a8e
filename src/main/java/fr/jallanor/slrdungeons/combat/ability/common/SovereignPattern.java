/*
 * Tests local offsets within 10 blocks: outside 4 at rank 7, within 1.6 of an axis at rank 8, else
 * per pulse around 5.
 */
package fr.jallanor.slrdungeons.combat.ability.common;

public final class SovereignPattern {
  private SovereignPattern() {}

  public static boolean contains(final int rank,
                                 final boolean secondPulse,
                                 final double x,
                                 final double z) {
    final double distanceSquared = x * x + z * z;
    if (distanceSquared > 100.0D) {
      return false;
    }
    if (rank == 7) {
      return distanceSquared >= 16.0D;
    }
    if (rank == 8) {
      return Math.abs(x) <= 1.6D || Math.abs(z) <= 1.6D;
    }
    // Other ranks: first pulse outside radius 5, second pulse inside it.
    return secondPulse ? distanceSquared <= 25.0D : distanceSquared >= 25.0D;
  }
}
