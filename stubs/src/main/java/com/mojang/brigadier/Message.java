// Stand-in for Mojang's com.mojang.brigadier.Message (brigadier is not served by any registry): only what slrdungeons needs.
package com.mojang.brigadier;

/** A piece of text shown to whoever typed a command. */
public interface Message {
    String getString();
}
