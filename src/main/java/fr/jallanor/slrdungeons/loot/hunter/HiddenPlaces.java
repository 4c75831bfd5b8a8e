package fr.jallanor.slrdungeons.loot.hunter;

import java.util.SplittableRandom;

/**
 * The pure rules behind the Map Fragment's hidden places — kept apart from the item so the rules can
 * be tested without a running world. A place is derived deterministically from the world seed, the
 * owner, the fragment's index and an anchor point, so nothing has to be stored to find it again.
 */
public final class HiddenPlaces {

    /** Nearest a place may sit. */
    public static final int MIN_DISTANCE = 400;

    /** Farthest a place may sit. */
    public static final int MAX_DISTANCE = 1200;

    /** How close counts as arrived. */
    public static final double ARRIVAL_RADIUS = 12.0D;

    /** A place: the point a fragment drifts towards. */
    public record Place(int x, int z) {}

    private static final String[] COMPASS_POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private HiddenPlaces() {}

    /**
     * The place a given fragment points at: the same result for the same
     * {@code (worldSeed, player, index, anchor)} every time, at a random bearing and a distance
     * between {@link #MIN_DISTANCE} and {@link #MAX_DISTANCE} from the anchor.
     */
    public static Place placeFor(long worldSeed, long playerMost, long playerLeast, int index,
                                 int anchorX, int anchorZ) {
        // Multiplying by index + 1 keeps index 0 from zeroing that term, so every fragment of the
        // same owner gets its own seed.
        long mixed = mix(worldSeed
                ^ mix(playerMost)
                ^ mix(playerLeast ^ (0x9E3779B97F4A7C15L * (index + 1L))));
        SplittableRandom random = new SplittableRandom(mixed);
        double bearing = random.nextDouble() * Math.PI * 2.0D;
        // nextInt(801) gives 0 to 800, so the distance runs from 400 to 1200 inclusive.
        int distance = MIN_DISTANCE + random.nextInt(MAX_DISTANCE - MIN_DISTANCE + 1);
        // With a bearing of 0, sin gives 0 and cos gives 1, so the place lies straight towards
        // negative Z. This matches the "N" that compassPoint reports for it.
        int x = anchorX + (int) Math.round(Math.sin(bearing) * distance);
        int z = anchorZ - (int) Math.round(Math.cos(bearing) * distance);
        return new Place(x, z);
    }

    /** @return whether a hunter at {@code (x, z)} has reached {@code place}. */
    public static boolean reached(Place place, double x, double z) {
        // The 0.5 measures to the centre of the place's block, not its corner.
        double dx = (place.x() + 0.5D) - x;
        double dz = (place.z() + 0.5D) - z;
        // The squared distances are compared to avoid a square root: arrival means dx² + dz² ≤
        // 144.
        return dx * dx + dz * dz <= ARRIVAL_RADIUS * ARRIVAL_RADIUS;
    }

    /**
     * The compass point of the offset {@code (dx, dz)} — "north" is towards negative {@code Z},
     * because that is what north means in a Minecraft world.
     */
    public static String compassPoint(double dx, double dz) {
        // Taking -dz makes 0° point at negative Z and 90° at positive X. For example, (0, -10)
        // gives 0°, "N", and (10, 0) gives 90°, "E".
        double degrees = Math.toDegrees(Math.atan2(dx, -dz));
        if (degrees < 0.0D) degrees += 360.0D;
        // The modulo folds rounding near 360° back to north: 350° / 45 rounds to 8, and 8 % 8
        // gives 0, "N".
        int octant = (int) Math.round(degrees / 45.0D) % COMPASS_POINTS.length;
        return COMPASS_POINTS[octant];
    }

    /** SplitMix64 finaliser. */
    static long mix(long value) {
        long z = value + 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
