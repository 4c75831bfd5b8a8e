// Stand-in for Minecraft's net.minecraft.client.StringSplitter (not served by any registry): only what slrdungeons calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Measures and wraps text with the widths the font gives each character; keeps styles on the pieces. */
public class StringSplitter {
    private final WidthProvider widths;

    public StringSplitter(WidthProvider widths) {
        this.widths = widths;
    }

    @FunctionalInterface
    public interface WidthProvider {
        float getWidth(int codepoint, Style style);
    }

    /** A run of text in one style. */
    private record Run(String text, Style style) {
    }

    private static List<Run> runs(FormattedText text, Style base) {
        List<Run> runs = new ArrayList<>();
        text.visit((style, part) -> {
            if (!part.isEmpty()) {
                runs.add(new Run(part, style));
            }
            return Optional.empty();
        }, base);
        return runs;
    }

    public float stringWidth(String text) {
        float total = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '\u00a7' && i < text.length()) {
                i++;
                continue;
            }
            // A section sign and the code after it are skipped, but every glyph is measured with
            // the empty style. In the game each code's style applies to the glyphs after it, so
            // text after a bold code measures one wider per glyph here only in the game.
            total += widths.getWidth(cp, Style.EMPTY);
        }
        return total;
    }

    public float stringWidth(FormattedText text) {
        float total = 0;
        for (Run run : runs(text, Style.EMPTY)) {
            for (int i = 0; i < run.text().length(); ) {
                int cp = run.text().codePointAt(i);
                i += Character.charCount(cp);
                // Section-sign codes inside a run are measured here as ordinary characters. The
                // game skips them and applies their style, so strings with legacy codes come out
                // wider in this stub.
                total += widths.getWidth(cp, run.style());
            }
        }
        return total;
    }

    public String plainHeadByWidth(String text, int maxWidth, Style style) {
        float used = 0;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            int next = i + Character.charCount(cp);
            if (cp == '\u00a7' && next < text.length()) {
                i = next + 1;
                continue;
            }
            // Skipped codes do not change the style passed in. In the game a bold code met here
            // widens the glyphs after it, so this stub can keep more characters than the game
            // would.
            used += widths.getWidth(cp, style);
            if (used > maxWidth) {
                break;
            }
            i = next;
        }
        return text.substring(0, i);
    }

    public String plainTailByWidth(String text, int maxWidth, Style style) {
        float used = 0;
        int i = text.length();
        while (i > 0) {
            int cp = text.codePointBefore(i);
            used += widths.getWidth(cp, style);
            if (used > maxWidth) {
                break;
            }
            i -= Character.charCount(cp);
        }
        return text.substring(i);
    }

    public FormattedText headByWidth(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> parts = new ArrayList<>();
        float used = 0;
        for (Run run : runs(text, style)) {
            StringBuilder kept = new StringBuilder();
            for (int i = 0; i < run.text().length(); ) {
                int cp = run.text().codePointAt(i);
                used += widths.getWidth(cp, run.style());
                if (used > maxWidth) {
                    if (!kept.isEmpty()) {
                        parts.add(FormattedText.of(kept.toString(), run.style()));
                    }
                    return FormattedText.composite(parts);
                }
                kept.appendCodePoint(cp);
                i += Character.charCount(cp);
            }
            parts.add(FormattedText.of(kept.toString(), run.style()));
        }
        return FormattedText.composite(parts);
    }

    /**
     * Splits at newlines, then wraps each line at the last space that keeps it within the width (or mid-word
     * when a single word is too wide). Each piece keeps the styles of its runs.
     */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<Character> chars = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        for (Run run : runs(text, style)) {
            for (int i = 0; i < run.text().length(); i++) {
                chars.add(run.text().charAt(i));
                styles.add(run.style());
            }
        }
        List<FormattedText> out = new ArrayList<>();
        int n = chars.size();
        int start = 0;
        while (true) {
            float used = 0;
            int lastSpace = -1;
            int end = n;
            int next = -1;
            for (int i = start; i < n; i++) {
                char c = chars.get(i);
                if (c == '\n') {
                    end = i;
                    next = i + 1;
                    break;
                }
                used += widths.getWidth(c, styles.get(i));
                if (used > maxWidth && i > start) {
                    if (lastSpace > start) {
                        end = lastSpace;
                        next = lastSpace + 1;
                    } else {
                        end = i;
                        next = i;
                    }
                    break;
                }
                if (c == ' ') {
                    lastSpace = i;
                }
            }
            out.add(piece(chars, styles, start, end));
            if (next < 0) {
                return out;
            }
            start = next;
        }
    }

    private static FormattedText piece(List<Character> chars, List<Style> styles, int from, int to) {
        List<FormattedText> parts = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        Style runStyle = null;
        for (int i = from; i < to; i++) {
            Style s = styles.get(i);
            if (runStyle != null && s != runStyle) {
                parts.add(FormattedText.of(run.toString(), runStyle));
                run.setLength(0);
            }
            runStyle = s;
            run.append(chars.get(i));
        }
        if (runStyle != null) {
            parts.add(FormattedText.of(run.toString(), runStyle));
        }
        return parts.isEmpty() ? FormattedText.EMPTY : FormattedText.composite(parts);
    }

    /** The styled characters of a text as a sequence, in order. */
    public static FormattedCharSequence toSequence(FormattedText text) {
        List<FormattedCharSequence> parts = new ArrayList<>();
        for (Run run : runs(text, Style.EMPTY)) {
            parts.add(FormattedCharSequence.forward(run.text(), run.style()));
        }
        return FormattedCharSequence.composite(parts);
    }
}
