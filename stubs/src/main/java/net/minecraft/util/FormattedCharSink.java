// Stand-in for Minecraft's net.minecraft.util.FormattedCharSink (not served by any registry): only what slrdungeons calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** Takes one code point at a position with its style; false stops the walk. */
    boolean accept(int position, Style style, int codePoint);
}
