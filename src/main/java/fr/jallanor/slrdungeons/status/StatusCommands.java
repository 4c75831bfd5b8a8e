/*
 * Registers the /slrdungeons command tree: status opens the player's status window through
 * StatusReader, and dev penalty start, end and reset drive PenaltyZone for the player who runs
 * them. Each handler resolves that player first, and answer turns the zone's Outcome into chat
 * feedback and the command's result of 1 or 0.
 */
package fr.jallanor.slrdungeons.status;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.jallanor.slrdungeons.config.SlrGameRules;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /slrdungeons status} and the dev penalty-zone commands.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class StatusCommands {

    private StatusCommands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Both the dev literal and its penalty child require gamemaster permission, so the zone
        // commands stay hidden from ordinary players. A bare start takes its length from
        // SlrGameRules.count with the PENALTY_ZONE_SECONDS rule and 180 as the fallback. An
        // explicit seconds argument outside 60 to 600 is rejected by Brigadier while parsing,
        // before start runs.
        event.getDispatcher().register(
                Commands.literal("slrdungeons")
                        .then(Commands.literal("status")
                                .executes(StatusCommands::open))
                        .then(Commands.literal("dev")
                                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("penalty")
                                        .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                        .then(Commands.literal("start")
                                                .executes(ctx -> start(ctx, SlrGameRules.count(
                                                        ctx.getSource().getLevel(),
                                                        SlrGameRules.PENALTY_ZONE_SECONDS, 180)))
                                                .then(Commands.argument("seconds", IntegerArgumentType.integer(60, 600))
                                                        .executes(ctx -> start(ctx,
                                                                IntegerArgumentType.getInteger(ctx, "seconds")))))
                                        .then(Commands.literal("end")
                                                .executes(StatusCommands::end))
                                        .then(Commands.literal("reset")
                                                .executes(StatusCommands::reset)))));
    }

    private static int open(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Throws CommandSyntaxException when the source is not a player, such as the console, so
        // the command fails before any window is opened.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (!StatusReader.open(player)) {
            ctx.getSource().sendFailure(Component.translatable("message.slrdungeons.status.no_window"));
            return 0;
        }
        return 1;
    }

    /**
     * Always passes true to begin, alongside the chosen number of seconds.
     */
    private static int start(CommandContext<CommandSourceStack> ctx, int seconds) throws CommandSyntaxException {
        return answer(ctx, PenaltyZone.begin(ctx.getSource().getPlayerOrException(), true, seconds));
    }

    private static int end(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return answer(ctx, PenaltyZone.end(ctx.getSource().getPlayerOrException()));
    }

    private static int reset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return answer(ctx, PenaltyZone.reset(ctx.getSource().getPlayerOrException()));
    }

    /**
     * A failed outcome sends its message unchanged and returns 0. A successful one copies the
     * message before styling it aqua, so the Outcome's own component is not restyled. The false
     * argument keeps the success line from being broadcast to other operators.
     */
    private static int answer(CommandContext<CommandSourceStack> ctx, PenaltyZone.Outcome outcome) {
        if (!outcome.ok()) {
            ctx.getSource().sendFailure(outcome.message());
            return 0;
        }
        ctx.getSource().sendSuccess(() -> outcome.message().copy().withStyle(ChatFormatting.AQUA), false);
        return 1;
    }
}
