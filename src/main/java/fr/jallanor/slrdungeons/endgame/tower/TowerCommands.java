/*
 * Builds the command tree when commands are registered: a player tower branch whose bare form
 * starts at floor 1 outside dev mode, with continue, leave and best subcommands, and a dev endgame
 * tower branch, gated at permission level 2, with stop, status and a start at a chosen floor in
 * dev mode. Every handler except status first resolves the calling player and then hands the work
 * to EndlessTower. answer turns the returned Outcome into chat feedback and the command's result.
 */
package fr.jallanor.slrdungeons.endgame.tower;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "slrdungeons")
public final class TowerCommands {
    private TowerCommands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check sits on both the dev and endgame nodes, so a source below level 2
        // can use neither.
        event.getDispatcher().register(Commands.literal("slrdungeons")
                .then(Commands.literal("tower")
                        .executes(ctx -> start(ctx, 1, false))
                        .then(Commands.literal("continue").executes(TowerCommands::proceed))
                        .then(Commands.literal("leave").executes(TowerCommands::leave))
                        .then(Commands.literal("best").executes(TowerCommands::best)))
                .then(Commands.literal("dev").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("endgame").requires(source -> source.hasPermission(2))
                                .then(Commands.literal("tower")
                                        .then(Commands.literal("stop").executes(TowerCommands::stop))
                                        .then(Commands.literal("status").executes(TowerCommands::status))
                                        .then(Commands.argument("floor", IntegerArgumentType.integer(
                                                        1, 300))
                                                .executes(ctx -> start(ctx,
                                                        IntegerArgumentType.getInteger(ctx, "floor"), true)))))));
    }

    private static int start(CommandContext<CommandSourceStack> ctx, int floor, boolean dev)
            throws CommandSyntaxException {
        // getPlayerOrException throws a CommandSyntaxException for a non-player source such as the
        // console, so these handlers report an error there instead of calling EndlessTower.
        return answer(ctx, EndlessTower.start(ctx.getSource().getPlayerOrException(), floor, dev));
    }

    private static int proceed(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return answer(ctx, EndlessTower.proceed(ctx.getSource().getPlayerOrException()));
    }

    private static int leave(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return answer(ctx, EndlessTower.leave(ctx.getSource().getPlayerOrException()));
    }

    private static int stop(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return answer(ctx, EndlessTower.stop(ctx.getSource().getPlayerOrException()));
    }

    /**
     * Sends each leaderboard line as its own message and returns 1 even when the list is empty.
     */
    private static int best(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        List<Component> lines = EndlessTower.leaderboard(player);
        for (Component line : lines) {
            ctx.getSource().sendSuccess(() -> line, false);
        }
        return 1;
    }

    /**
     * Needs no player, so it also works from the console; EndlessTower.running() and the literal 8
     * are passed as the translation's arguments.
     */
    private static int status(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "message.slrdungeons.tower.dev.status",
                EndlessTower.running(), 8), false);
        return 1;
    }

    /**
     * Maps an Outcome to the command result: a failure message and 0 when not ok, otherwise the
     * message tinted aqua and 1.
     */
    private static int answer(CommandContext<CommandSourceStack> ctx, EndlessTower.Outcome outcome) {
        if (!outcome.ok()) {
            ctx.getSource().sendFailure(outcome.message());
            return 0;
        }
        // copy() styles a copy and leaves the Outcome's own component unstyled; false keeps the
        // feedback from being broadcast to other operators.
        ctx.getSource().sendSuccess(() -> outcome.message().copy().withStyle(ChatFormatting.AQUA), false);
        return 1;
    }
}
