// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level.levelgen;

/** The seeded noise state of a generator; the flat stand-in generator needs only the seed. */
public final class RandomState {
    private final long seed;

    public RandomState(long seed) {
        this.seed = seed;
    }

    public long seed() {
        return seed;
    }
}
