// Stand-in for Minecraft's net.minecraft.server.commands.KillCommand (not served by any registry): "/kill [<targets>]" for the host console.
package net.minecraft.server.commands;

import java.util.Collection;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** Kills entities (the death path of the game runs: death events, drops). */
public final class KillCommand {
    private KillCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("kill")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(context -> kill(context.getSource(), List.of(context.getSource().getEntityOrException())))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .executes(context -> kill(context.getSource(), EntityArgument.getEntities(context, "targets")))));
    }

    private static int kill(CommandSourceStack source, Collection<? extends Entity> targets) {
        for (Entity entity : targets) {
            entity.kill();
        }
        if (targets.size() == 1) {
            Entity only = targets.iterator().next();
            source.sendSuccess(() -> Component.translatableWithFallback("commands.kill.success.single", "Killed %s",
                    only.getDisplayName()), true);
        } else {
            source.sendSuccess(() -> Component.translatableWithFallback("commands.kill.success.multiple",
                    "Killed %s entities", targets.size()), true);
        }
        return targets.size();
    }
}
