// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarratableEntry (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    void updateNarration(NarrationElementOutput output);

    default boolean isActive() {
        return true;
    }
}
