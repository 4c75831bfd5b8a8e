// Stand-in for Mojang's com.mojang.brigadier.context.StringRange (brigadier is not served by any registry).
package com.mojang.brigadier.context;

import com.mojang.brigadier.ImmutableStringReader;

/** A [start, end) span of the typed line. */
public record StringRange(int getStart, int getEnd) {
    public static StringRange at(int pos) {
        return new StringRange(pos, pos);
    }

    public static StringRange between(int start, int end) {
        return new StringRange(start, end);
    }

    public static StringRange encompassing(StringRange a, StringRange b) {
        return new StringRange(Math.min(a.getStart, b.getStart), Math.max(a.getEnd, b.getEnd));
    }

    public String get(ImmutableStringReader reader) {
        return reader.getString().substring(getStart, getEnd);
    }

    public String get(String string) {
        return string.substring(getStart, getEnd);
    }

    public boolean isEmpty() {
        return getStart == getEnd;
    }

    public int getLength() {
        return getEnd - getStart;
    }
}
