// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarrationElementOutput (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Collects what the narrator would say about an element. */
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);

    default void add(NarratedElementType type, String contents) {
        add(type, Component.literal(contents));
    }

    default NarrationElementOutput nest() {
        return this;
    }
}
