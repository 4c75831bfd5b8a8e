// Stand-in for Mojang's com.mojang.brigadier.ImmutableStringReader (brigadier is not served by any registry).
package com.mojang.brigadier;

/** Read-only view of a {@link StringReader}. */
public interface ImmutableStringReader {
    String getString();

    int getRemainingLength();

    int getTotalLength();

    int getCursor();

    String getRead();

    String getRemaining();

    boolean canRead(int length);

    boolean canRead();

    char peek();

    char peek(int offset);
}
