// Stand-in for Minecraft's net.minecraft.client.gui.Font (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.ChatFormatting;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/**
 * A plain fixed-pitch font: each glyph has an advance of 6 (narrow punctuation 2 to 4, bold +1), lines are 9 high.
 * {@link GuiGraphics} draws text with the same advances, so what {@link #width} reports is what a picture shows.
 * In-world text ({@link #drawInBatch}) draws nothing.
 */
public class Font {
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(this::advance);

    /** One styled character of a text, as the font lays it out. */
    public record Glyph(int codepoint, int color, boolean bold) {
        public static final int NO_COLOR = -1;
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }

    /** The advance of one character, in GUI pixels. */
    public float advance(int codepoint, Style style) {
        return glyphAdvance(codepoint) + (style != null && style.isBold() ? 1 : 0);
    }

    static int glyphAdvance(int codepoint) {
        return switch (codepoint) {
            case '\u00a7' -> 0;
            case '!', '.', ',', ':', ';', '|', '\'', 'i' -> 2;
            case 'l', '`' -> 3;
            case ' ', 't', 'I', '[', ']', '(', ')', '"', '*' -> 4;
            case 'f', 'k', '<', '>', '{', '}' -> 5;
            case '@', '~' -> 7;
            default -> 6;
        };
    }

    public int width(String text) {
        return text == null ? 0 : width(glyphs(text));
    }

    public int width(FormattedText text) {
        return text == null ? 0 : width(glyphs(text));
    }

    public int width(FormattedCharSequence text) {
        return text == null ? 0 : width(glyphs(text));
    }

    static int width(List<Glyph> glyphs) {
        int total = 0;
        for (Glyph glyph : glyphs) {
            total += glyphAdvance(glyph.codepoint()) + (glyph.bold() ? 1 : 0);
        }
        return total;
    }

    /** The longest start of the text that fits the width (formatting codes kept, not counted). */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return splitter.plainHeadByWidth(text, maxWidth, Style.EMPTY);
    }

    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        return tail ? splitter.plainTailByWidth(text, maxWidth, Style.EMPTY) : plainSubstrByWidth(text, maxWidth);
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        return splitter.headByWidth(text, maxWidth, Style.EMPTY);
    }

    /** Wraps the text into lines no wider than the width, breaking at spaces where it can. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (FormattedText line : splitter.splitLines(text, maxWidth, Style.EMPTY)) {
            lines.add(StringSplitter.toSequence(line));
        }
        return lines;
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return lineHeight * splitter.splitLines(text, maxWidth, Style.EMPTY).size();
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    public boolean isBidirectional() {
        return false;
    }

    /** In-world text: no 3D rendering in the stand-in; returns where the text ends, as the game does. */
    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    // ----- laying text out as glyphs ---------------------------------------------------------------

    /** A plain string, honouring the legacy section-sign formatting codes as the game does. */
    public static List<Glyph> glyphs(String text) {
        List<Glyph> out = new ArrayList<>();
        appendLegacy(out, text, Glyph.NO_COLOR, false);
        return out;
    }

    public static List<Glyph> glyphs(FormattedText text) {
        List<Glyph> out = new ArrayList<>();
        text.visit((style, part) -> {
            appendLegacy(out, part, colorOf(style), style.isBold());
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    public static List<Glyph> glyphs(FormattedCharSequence text) {
        List<Glyph> out = new ArrayList<>();
        text.accept((index, style, codepoint) -> {
            out.add(new Glyph(codepoint, colorOf(style), style.isBold()));
            return true;
        });
        return out;
    }

    private static int colorOf(Style style) {
        TextColor color = style == null ? null : style.getColor();
        return color == null ? Glyph.NO_COLOR : color.getValue() & 0xFFFFFF;
    }

    private static void appendLegacy(List<Glyph> out, String text, int color, boolean bold) {
        int baseColor = color;
        boolean baseBold = bold;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '\u00a7' && i < text.length()) {
                ChatFormatting format = ChatFormatting.getByCode(text.charAt(i));
                i++;
                if (format == null) {
                    continue;
                }
                if (format == ChatFormatting.RESET) {
                    color = baseColor;
                    bold = baseBold;
                } else if (format.isColor()) {
                    color = format.getColor() == null ? baseColor : format.getColor();
                    bold = false;
                } else if (format == ChatFormatting.BOLD) {
                    bold = true;
                }
                continue;
            }
            out.add(new Glyph(cp, color, bold));
        }
    }
}
