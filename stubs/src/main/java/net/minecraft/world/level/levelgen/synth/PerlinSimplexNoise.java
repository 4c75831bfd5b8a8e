// Stand-in for Minecraft's net.minecraft.world.level.levelgen.synth.PerlinSimplexNoise (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level.levelgen.synth;

import java.util.List;

import net.minecraft.util.RandomSource;

/**
 * Smooth 2D noise summed over octaves (plain value noise with smoothstep blending, seeded from the
 * given random); values stay roughly within [-1, 1].
 */
public class PerlinSimplexNoise {
    private final long[] seeds;
    private final int[] octaves;

    public PerlinSimplexNoise(RandomSource random, List<Integer> octaves) {
        this.octaves = octaves.stream().mapToInt(Integer::intValue).toArray();
        this.seeds = new long[this.octaves.length];
        for (int i = 0; i < seeds.length; i++) {
            seeds[i] = random.nextLong();
        }
    }

    /**
     * Here useNoiseOffsets is ignored, while Minecraft uses it to shift each octave's sample
     * point. Being value noise, the result for a seed differs from Minecraft's simplex octaves.
     */
    public double getValue(double x, double z, boolean useNoiseOffsets) {
        double total = 0.0;
        double weightSum = 0.0;
        for (int i = 0; i < octaves.length; i++) {
            double frequency = Math.pow(2.0, octaves[i]);
            double weight = 1.0 / (1 << i);
            total += weight * valueNoise(seeds[i], x * frequency * 8.0, z * frequency * 8.0);
            weightSum += weight;
        }
        return weightSum == 0.0 ? 0.0 : total / weightSum;
    }

    private static double valueNoise(long seed, double x, double z) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double fx = smooth(x - x0);
        double fz = smooth(z - z0);
        double a = lattice(seed, x0, z0);
        double b = lattice(seed, x0 + 1, z0);
        double c = lattice(seed, x0, z0 + 1);
        double d = lattice(seed, x0 + 1, z0 + 1);
        double top = a + (b - a) * fx;
        double bottom = c + (d - c) * fx;
        return top + (bottom - top) * fz;
    }

    private static double smooth(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    private static double lattice(long seed, int x, int z) {
        long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL);
        h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
        h = (h ^ (h >>> 33)) * 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return ((h >>> 11) * 0x1.0p-53) * 2.0 - 1.0;
    }
}
