/*
 * Builds a Brigadier command tree under slrdungeons dev endgame monarch, limited to gamemaster
 * permission, and routes each leaf to a static handler that calls MonarchSummons or EnemyMonarch
 * and reports the result to the command source. Handlers that need a player resolve it with
 * getPlayerOrException, so running them from the console throws a syntax exception instead. Each
 * handler returns 1 on success, or 0 after sending a failure message. The monarch argument goes
 * through EnemyMonarch.byId, which accepts either the lower-case id or the enum constant name.
 */
package fr.jallanor.slrdungeons.endgame.monarch;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Developer command for calling the Enemy Monarchs by hand - a test harness,
 * allowed for dev.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class MonarchCommands {

    private MonarchCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The bare "which" argument sits beside the literals, and Brigadier prefers a matching
        // literal, so "stop" or "status" run their handlers rather than being read as a monarch
        // id. Without a seconds argument a summon lasts 30 seconds; an explicit value must be
        // between 1 and 600.
        event.getDispatcher().register(Commands.literal("slrdungeons")
                // Developer namespace - isolates every dev command away from
                // players' reach.
                .then(Commands.literal("dev").requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))

                // Late game tests
                .then(Commands.literal("endgame").requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))

                        // Monarch tests
                        .then(Commands.literal("monarch")
                        .then(Commands.literal("stop").executes(MonarchCommands::stop))
                        .then(Commands.literal("nationals").executes(ctx -> {
                            // Takes only the level, so this works from the console as well as from
                            // a player.
                            Component said = MonarchSummons.callNationals(ctx.getSource().getLevel());
                            // sendSuccess takes a supplier, and false keeps the message from being
                            // broadcast to other operators.
                            ctx.getSource().sendSuccess(() -> said, false);
                            return 1;
                        }))
                        .then(Commands.literal("status").executes(MonarchCommands::status))
                        .then(Commands.literal("check").executes(MonarchCommands::check))
                        .then(Commands.literal("forget").executes(MonarchCommands::forget))
                        .then(Commands.literal("reward")
                                .then(Commands.argument("which", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(ids(), builder))
                                        .executes(MonarchCommands::reward)))
                        .then(Commands.argument("which", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(ids(), builder))
                                .executes(ctx -> summon(ctx, 30))
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 600))
                                        .executes(ctx -> summon(ctx, IntegerArgumentType.getInteger(ctx, "seconds")))))))));
    }

    /**
     * Only the lower-case ids are offered as suggestions, though byId would also accept a constant
     * name such as FROST.
     */
    private static Iterable<String> ids() {
        return Arrays.stream(EnemyMonarch.values()).map(EnemyMonarch::id).toList();
    }

    private static int summon(CommandContext<CommandSourceStack> ctx, int seconds) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Optional<EnemyMonarch> monarch = EnemyMonarch.byId(StringArgumentType.getString(ctx, "which"));
        if (monarch.isEmpty()) {
            ctx.getSource().sendFailure(Component.translatable(
                    "message.slrdungeons.monarch.dev.unknown", StringArgumentType.getString(ctx, "which")));
            return 0;
        }
        // Seconds become ticks at 20 per second: the default 30 gives 600 ticks, and the maximum
        // 600 gives 12000.
        MonarchSummons.Start start = MonarchSummons.start(player, monarch.get(), seconds * 20L, true);
        // The start result carries both the success flag and the text to show, so a refusal reuses
        // its message as the failure.
        if (!start.started()) {
            ctx.getSource().sendFailure(start.message());
            return 0;
        }
        // The message is copied before styling so the component held by the start result is left
        // unchanged.
        ctx.getSource().sendSuccess(() -> start.message().copy().withStyle(ChatFormatting.DARK_PURPLE), false);
        return 1;
    }

    private static int stop(CommandContext<CommandSourceStack> ctx) {
        Component said = MonarchSummons.stop(ctx.getSource().getLevel());
        ctx.getSource().sendSuccess(() -> said, false);
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> ctx) {
        Component said = MonarchSummons.describe(ctx.getSource().getLevel());
        ctx.getSource().sendSuccess(() -> said, false);
        return 1;
    }

    private static int check(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Component said = MonarchSummons.check(ctx.getSource().getPlayerOrException());
        ctx.getSource().sendSuccess(() -> said, false);
        return 1;
    }

    private static int forget(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Removing the stored slain list makes nextFor begin again at FROST, and recordSlain will
        // report each monarch as a first slaying once more.
        EnemyMonarch.forgetSlain(ctx.getSource().getPlayerOrException());
        ctx.getSource().sendSuccess(() -> Component.translatable("message.slrdungeons.monarch.dev.forgot"), false);
        return 1;
    }

    private static int reward(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Optional<EnemyMonarch> monarch = EnemyMonarch.byId(StringArgumentType.getString(ctx, "which"));
        if (monarch.isEmpty()) {
            ctx.getSource().sendFailure(Component.translatable(
                    "message.slrdungeons.monarch.dev.unknown", StringArgumentType.getString(ctx, "which")));
            return 0;
        }
        // The handler sends no message of its own and returns 1 whatever the reward step does.
        MonarchSummons.reward(player.serverLevel(), player, monarch.get());
        return 1;
    }
}
