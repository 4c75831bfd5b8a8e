// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence (not served by any registry): only what slrdungeons calls.
package net.minecraft.util;

import java.util.List;
import net.minecraft.network.chat.Style;

/** Styled text as a stream of code points, fed to a {@link FormattedCharSink}. */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence codepoint(int codePoint, Style style) {
        return sink -> sink.accept(0, style, codePoint);
    }

    /**
     * Positions here count code points, so a character outside the Basic Multilingual Plane moves
     * the position by one. Minecraft's version passes the char index and replaces a lone surrogate
     * with U+FFFD; this stub passes lone surrogates through unchanged.
     */
    static FormattedCharSequence forward(String text, Style style) {
        return text.isEmpty() ? EMPTY : sink -> {
            int position = 0;
            for (int i = 0; i < text.length(); ) {
                int codePoint = text.codePointAt(i);
                if (!sink.accept(position++, style, codePoint)) {
                    return false;
                }
                i += Character.charCount(codePoint);
            }
            return true;
        };
    }

    static FormattedCharSequence backward(String text, Style style) {
        return forward(new StringBuilder(text).reverse().toString(), style);
    }

    static FormattedCharSequence composite() {
        return EMPTY;
    }

    static FormattedCharSequence composite(FormattedCharSequence first) {
        return first;
    }

    static FormattedCharSequence composite(FormattedCharSequence first, FormattedCharSequence second) {
        return sink -> first.accept(sink) && second.accept(sink);
    }

    static FormattedCharSequence composite(FormattedCharSequence... parts) {
        return composite(List.of(parts));
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence part : parts) {
                if (!part.accept(sink)) {
                    return false;
                }
            }
            return true;
        };
    }

    /** Stand-in helper: the plain text of a sequence, styles dropped. */
    static String plainText(FormattedCharSequence sequence) {
        StringBuilder out = new StringBuilder();
        sequence.accept((position, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}
