// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext (not served by any registry): handed to command
// registration with the registries; slrdungeons never reads it, so it carries nothing.
package net.minecraft.commands;

/** What argument types may look up while the command tree is built (nothing in this stand-in). */
public interface CommandBuildContext {
    /** An empty context. */
    CommandBuildContext EMPTY = new CommandBuildContext() {
    };
}
