// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarratedElementType (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE,
    POSITION,
    HINT,
    USAGE
}
