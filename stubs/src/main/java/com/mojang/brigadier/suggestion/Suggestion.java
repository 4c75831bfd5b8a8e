// Stand-in for Mojang's com.mojang.brigadier.suggestion.Suggestion (brigadier is not served by any registry).
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

/** One completion: the text that would replace a span of the typed line. */
public record Suggestion(StringRange getRange, String getText, Message getTooltip) implements Comparable<Suggestion> {
    public Suggestion(StringRange range, String text) {
        this(range, text, null);
    }

    /** The typed line with this completion applied. */
    public String apply(String input) {
        return input.substring(0, getRange.getStart()) + getText + input.substring(getRange.getEnd());
    }

    @Override
    public int compareTo(Suggestion other) {
        return getText.compareTo(other.getText);
    }
}
