// Stand-in for Mojang's com.mojang.brigadier.exceptions.CommandExceptionType (brigadier is not served by any registry).
package com.mojang.brigadier.exceptions;

/** Marker for the kinds of command errors. */
public interface CommandExceptionType {
}
