// Stand-in for Mojang's com.mojang.brigadier.context.ParsedArgument (brigadier is not served by any registry).
package com.mojang.brigadier.context;

/** One argument's parsed value and where it was typed. */
public record ParsedArgument<S, T>(StringRange getRange, T getResult) {
    public ParsedArgument(int start, int end, T result) {
        this(StringRange.between(start, end), result);
    }
}
