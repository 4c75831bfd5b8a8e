// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.inventory;

/** A container menu open for a player: only its window id here. */
public abstract class AbstractContainerMenu {
    public final int containerId;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }
}
