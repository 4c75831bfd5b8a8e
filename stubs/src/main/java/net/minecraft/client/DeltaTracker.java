// Stand-in for Minecraft's net.minecraft.client.DeltaTracker (not served by any registry): only what slrdungeons calls.
package net.minecraft.client;

/** The frame's partial tick. The stand-in client renders on tick boundaries, so the value is whatever it set. */
public interface DeltaTracker {
    DeltaTracker ZERO = constant(0.0F);
    DeltaTracker ONE = constant(1.0F);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    static DeltaTracker constant(float partial) {
        return new DeltaTracker() {
            @Override
            public float getGameTimeDeltaTicks() {
                return 1.0F;
            }

            @Override
            public float getGameTimeDeltaPartialTick(boolean runsNormally) {
                return partial;
            }

            @Override
            public float getRealtimeDeltaTicks() {
                return 1.0F;
            }
        };
    }
}
