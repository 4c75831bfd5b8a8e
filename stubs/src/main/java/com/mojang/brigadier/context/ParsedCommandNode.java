// Stand-in for Mojang's com.mojang.brigadier.context.ParsedCommandNode (brigadier is not served by any registry).
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** A node the typed line walked through, and the span it matched. */
public record ParsedCommandNode<S>(CommandNode<S> getNode, StringRange getRange) {
    @Override
    public String toString() {
        return getNode + "@" + getRange;
    }
}
