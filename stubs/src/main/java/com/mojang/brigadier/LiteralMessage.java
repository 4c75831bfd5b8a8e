// Stand-in for Mojang's com.mojang.brigadier.LiteralMessage (brigadier is not served by any registry).
package com.mojang.brigadier;

/** A plain, untranslated message. */
public record LiteralMessage(String getString) implements Message {
    @Override
    public String toString() {
        return getString;
    }
}
