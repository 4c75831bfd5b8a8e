// Stand-in for Mojang's com.mojang.brigadier.Command (brigadier is not served by any registry): only what slrdungeons calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** What an executable node runs; the result is the command's success count (0 = did nothing). */
@FunctionalInterface
public interface Command<S> {
    int SINGLE_SUCCESS = 1;

    int run(CommandContext<S> context) throws CommandSyntaxException;
}
