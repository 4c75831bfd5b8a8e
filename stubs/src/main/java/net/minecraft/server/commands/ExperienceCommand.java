// Stand-in for Minecraft's net.minecraft.server.commands.ExperienceCommand (not served by any registry):
// "/experience add <targets> <amount> [levels|points]" for the host console.
package net.minecraft.server.commands;

import java.util.Collection;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Gives players experience points or levels (a negative amount takes them). */
public final class ExperienceCommand {
    private ExperienceCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only add is registered in this stub, with no xp alias, while Minecraft also offers set
        // and query and an xp redirect.
        dispatcher.register(Commands.literal("experience")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("add")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .then(Commands.argument("amount", IntegerArgumentType.integer())
                                        .executes(context -> add(context, false))
                                        .then(Commands.literal("points").executes(context -> add(context, false)))
                                        .then(Commands.literal("levels").executes(context -> add(context, true)))))));
    }

    private static int add(CommandContext<CommandSourceStack> context, boolean levels) throws CommandSyntaxException {
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(context, "targets");
        int amount = IntegerArgumentType.getInteger(context, "amount");
        for (ServerPlayer player : targets) {
            if (levels) {
                player.giveExperienceLevels(amount);
            } else {
                player.giveExperiencePoints(amount);
            }
        }
        context.getSource().sendSuccess(() -> Component.literal("Gave " + amount + " experience "
                + (levels ? "levels" : "points") + " to " + targets.size() + " player(s)"), true);
        return targets.size();
    }
}
