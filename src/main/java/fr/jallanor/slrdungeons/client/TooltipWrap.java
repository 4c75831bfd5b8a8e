package fr.jallanor.slrdungeons.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

/**
 * Keeps long tooltip lines inside the screen instead of running off one edge.
 *
 * Wrapping is per line: each wrapped piece keeps the style of the line it came
 * from.
 */
public final class TooltipWrap {

    /** A tooltip on very wide windows is still unreadable spread that far. */
    private static final int MOST = 260;

    /** And on small windows a sliver of text is worse than overflow. */
    private static final int LEAST = 120;

    private TooltipWrap() {
    }

    /**
     * The lines to actually draw, each one wrapped to a width that fits
     * {@code screenWidth}, bounded by {@link #LEAST} and {@link #MOST}.
     */
    public static List<Component> fit(Font font, List<Component> lines, int screenWidth) {
        // Null passes straight through, so callers need no check of their own.
        if (lines == null) return null;
        // The usable width is the screen width minus a 30-pixel margin, clamped to 120..260. For
        // example, 200 gives 170 and 800 gives 260, while 100 gives 120 and can still overflow.
        int room = Math.max(LEAST, Math.min(MOST, screenWidth - 30));

        List<Component> out = new ArrayList<>(lines.size() + 2);
        for (Component line : lines) {
            // Lines that fit are kept as they are, with any inner styling intact.
            if (font.width(line) <= room) {
                out.add(line);
                continue;
            }
            for (FormattedText piece : font.getSplitter().splitLines(line, room, line.getStyle())) {
                // Each piece is rebuilt as plain text carrying only the line's root style, so
                // styling on inner parts of a wrapped line is lost.
                out.add(Component.literal(piece.getString()).withStyle(line.getStyle()));
            }
        }
        return out;
    }
}
