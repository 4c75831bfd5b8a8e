// Stand-in for Minecraft's net.minecraft.client.gui.components.Tooltip (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A widget's hover text, wrapped to 170 pixels as the game does. */
public class Tooltip {
    private static final int MAX_WIDTH = 170;
    private final Component message;
    private final Component narration;
    private List<FormattedCharSequence> cachedLines;

    private Tooltip(Component message, Component narration) {
        this.message = message;
        this.narration = narration;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message, message);
    }

    public static Tooltip create(Component message, Component narration) {
        return new Tooltip(message, narration);
    }

    public Component getMessage() {
        return message;
    }

    public Component getNarration() {
        return narration;
    }

    public List<FormattedCharSequence> toCharSequence(Minecraft minecraft) {
        // Splits only once and keeps the lines even if the game's language changes, unlike
        // Minecraft, which splits them again after a language change.
        if (cachedLines == null) {
            cachedLines = minecraft.font.split(message, MAX_WIDTH);
        }
        return cachedLines;
    }
}
