package fr.jallanor.slrdungeons.combat.ability.common;

/**
 * Threat shapes tested in local coordinates around a cast origin, limited to a disc of the given
 * radius.
 */
public enum SignaturePattern {
  /** Front half. */
  SWEEP,
  /** Narrow corridor. */
  LINE,
  /** Full disc. */
  SIGIL,
  /** Safe center. */
  RING,
  /** Two crossing corridors. */
  CROSS,
  /** Forward cone. */
  BREATH;

  public boolean contains(final double localX, final double localZ, final double radius) {
    final double horizontalSquared = localX * localX + localZ * localZ;
    // Every shape is clipped to the disc first.
    if (horizontalSquared > radius * radius) {
      return false;
    }
    return switch (this) {
      case SWEEP -> localZ >= 0.0D;
      case LINE -> localZ >= 0.0D && Math.abs(localX) <= radius * 0.12D;
      case SIGIL -> true;
      // The inner half radius is safe: 0.25 = 0.5².
      case RING -> horizontalSquared >= radius * radius * 0.25D;
      case CROSS -> Math.abs(localX) <= radius * 0.18D
          || Math.abs(localZ) <= radius * 0.18D;
      // A cone with |x| at most 0.7z, a half-angle of about 35°.
      case BREATH -> localZ >= 0.0D && Math.abs(localX) <= localZ * 0.7D;
    };
  }
}
