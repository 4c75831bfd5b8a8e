// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level.material;

/** The fluid in a block; the stand-in world has none, so every state is the empty one. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(true, false);

    private final boolean empty;
    private final boolean source;

    public FluidState(boolean empty, boolean source) {
        this.empty = empty;
        this.source = source;
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean isSource() {
        return source;
    }

    public float getOwnHeight() {
        return empty ? 0.0F : 0.9F;
    }

    public int getAmount() {
        return empty ? 0 : 8;
    }
}
