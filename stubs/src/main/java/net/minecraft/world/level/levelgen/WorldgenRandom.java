// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldgenRandom (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public final class WorldgenRandom {
    private WorldgenRandom() {
    }

    public enum Algorithm {
        LEGACY,
        XOROSHIRO;

        public RandomSource newInstance(long seed) {
            return RandomSource.create(seed);
        }
    }
}
