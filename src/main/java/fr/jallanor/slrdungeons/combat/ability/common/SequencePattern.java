package fr.jallanor.slrdungeons.combat.ability.common;

/**
 * Telegraphed shapes for multi-pulse abilities. Each pattern has a pulse count, a pulse interval
 * and a per-pulse shape test in local coordinates.
 */
public enum SequencePattern {
  /** Three small bursts stepping along the local X axis. */
  TRIAD(3, 20),

  /** Concentric bands moving outward from the centre. */
  SURGE(3, 16),

  /** Narrow forward lines swept across three angles. */
  FAN(3, 18),

  /** Two alternating crosses: a plus, then a saltire. */
  CROSS(2, 24);

  private final int pulses;
  private final int interval;

  SequencePattern(final int pulses, final int interval) {
    this.pulses = pulses;
    this.interval = interval;
  }

  public int pulses() {
    return this.pulses;
  }

  public int interval() {
    return this.interval;
  }

  public boolean contains(final int pulse,
                          final double localX,
                          final double localZ,
                          final double radius) {
    // A pulse outside 0..pulses-1 matches nothing.
    if (pulse < 0 || pulse >= this.pulses) {
      return false;
    }
    final double distanceSquared = localX * localX + localZ * localZ;
    return switch (this) {
      case TRIAD -> {
        // Pulses 0, 1, 2 centre at -0.6r, 0 and +0.6r on X; each burst has radius 0.3r (0.09 =
        // 0.3²).
        final double offset = (pulse - 1) * radius * 0.6D;
        yield (localX - offset) * (localX - offset) + localZ * localZ <= radius * radius * 0.09D;
      }
      case SURGE -> {
        // Band outer edges are r/3, 2r/3 and r, each 0.23r wide: with r = 9, pulse 0 covers 0.93
        // to 3.
        final double outer = radius * (pulse + 1) / 3.0D;
        final double inner = Math.max(0.0D, outer - radius * 0.23D);
        yield distanceSquared <= outer * outer && distanceSquared >= inner * inner;
      }
      case FAN -> {
        // Pulses 0, 1, 2 sweep at -32°, 0° and +32°.
        final double angle = Math.toRadians((pulse - 1) * 32);
        final double side = localX * Math.cos(angle) - localZ * Math.sin(angle);
        final double forward = localX * Math.sin(angle) + localZ * Math.cos(angle);
        // Forward half only, within the radius, at most 0.09r to either side of the line.
        yield forward >= 0.0D
            && distanceSquared <= radius * radius
            && Math.abs(side) <= radius * 0.09D;
      }
      case CROSS -> {
        // Pulse 1 rotates the arms by 45°.
        final double angle = pulse * Math.PI / 4.0D; // 0 = plus, 1 = saltire
        final double alongX = localX * Math.cos(angle) - localZ * Math.sin(angle);
        final double alongZ = localX * Math.sin(angle) + localZ * Math.cos(angle);
        // Each arm reaches 0.14r to either side of its axis.
        yield distanceSquared <= radius * radius
            && (Math.abs(alongX) <= radius * 0.14D || Math.abs(alongZ) <= radius * 0.14D);
      }
    };
  }
}
