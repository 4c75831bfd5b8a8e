// Stand-in for Minecraft's net.minecraft.util.RandomSource (not served by any registry): only what slrdungeons calls.
package net.minecraft.util;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/** A seedable random number source. */
public interface RandomSource {
    static RandomSource create() {
        return create(ThreadLocalRandom.current().nextLong());
    }

    static RandomSource create(long seed) {
        return new Simple(seed);
    }

    /**
     * Minecraft returns an unsynchronized single-threaded source here. This stub returns the same
     * synchronized Simple that create() gives.
     */
    static RandomSource createNewThreadLocalInstance() {
        return create();
    }

    static RandomSource createThreadSafe() {
        return create();
    }

    RandomSource fork();

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    /** Uniform in [origin, bound). */
    default int nextInt(int origin, int bound) {
        if (origin >= bound) {
            throw new IllegalArgumentException("bound - origin is non positive");
        }
        return origin + nextInt(bound - origin);
    }

    /** Uniform in [min, max]. */
    default int nextIntBetweenInclusive(int min, int max) {
        return nextInt(max - min + 1) + min;
    }

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    /** Centre plus a triangular spread of width deviation. */
    default double triangle(double centre, double deviation) {
        return centre + deviation * (nextDouble() - nextDouble());
    }

    default void consumeCount(int count) {
        for (int i = 0; i < count; i++) {
            nextInt();
        }
    }

    /** java.util.Random behind the interface; synchronized, so it may be shared between threads. */
    final class Simple implements RandomSource {
        private final Random random;

        public Simple(long seed) {
            this.random = new Random(seed);
        }

        @Override
        public RandomSource fork() {
            return new Simple(nextLong());
        }

        @Override
        public synchronized void setSeed(long seed) {
            random.setSeed(seed);
        }

        @Override
        public synchronized int nextInt() {
            return random.nextInt();
        }

        @Override
        public synchronized int nextInt(int bound) {
            if (bound <= 0) {
                throw new IllegalArgumentException("Bound must be positive");
            }
            return random.nextInt(bound);
        }

        @Override
        public synchronized long nextLong() {
            return random.nextLong();
        }

        @Override
        public synchronized boolean nextBoolean() {
            return random.nextBoolean();
        }

        @Override
        public synchronized float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public synchronized double nextDouble() {
            return random.nextDouble();
        }

        @Override
        public synchronized double nextGaussian() {
            return random.nextGaussian();
        }
    }
}
