/*
 * Builds the whole /slrdungeons command tree when commands are registered, and turns each command
 * into a call on LicenceExam, BossRush or SoloCraftCompat. The handlers read the optional rank
 * word first and reject unknown words with a failure message. They then resolve the executing
 * player, call the ranking logic and pass its Outcome or list of lines back as chat. Each handler
 * returns 1 on success and 0 on a reported failure. Running a player-only verb from a non-player
 * source ends in the CommandSyntaxException thrown by getPlayerOrException.
 */
package fr.jallanor.slrdungeons.exam;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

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
 * The whole surface of the two rankings: the player verbs
 * ({@code /slrdungeons exam} and {@code /slrdungeons bossrush}) and the staff verbs under {@code dev}
 * (operator level). This class only parses arguments and speaks chat: every rule and every state
 * transition lives in {@link LicenceExam} and {@link BossRush}.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class ExamCommands {

    /**
     * Only static members; the class is never instantiated.
     */
    private ExamCommands() {}

    /**
     * Runs each time the bus fires RegisterCommandsEvent, so the full tree is rebuilt on every
     * dispatcher rebuild.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Bare player exam passes a null rank while dev exam start passes a parsed one. The dev
        // branch checks permission level 2, and so do its exam and bossrush children, so both
        // paths stay operator-only. Under top bossrush, the rank is optional: without it board
        // receives null.
        event.getDispatcher().register(Commands.literal("slrdungeons")
                .then(Commands.literal("exam")
                        .executes(context -> answer(context,
                                LicenceExam.start(context.getSource().getPlayerOrException(), null)))
                        .then(Commands.literal("status")
                                .executes(context -> examStatus(context)))
                        .then(Commands.literal("leave")
                                .executes(context -> answer(context,
                                        LicenceExam.leave(context.getSource().getPlayerOrException())))))
                .then(Commands.literal("bossrush")
                        .executes(context -> rushOverview(context))
                        .then(Commands.literal("leave")
                                .executes(context -> rushAnswer(context,
                                        BossRush.leave(context.getSource().getPlayerOrException()))))
                        .then(rank()
                                .executes(context -> startRush(context, false))))
                .then(Commands.literal("top")
                        .then(Commands.literal("bossrush")
                                .executes(context -> board(context, null))
                                .then(rank()
                                        .executes(context -> board(context, rankOf(context))))))
                .then(Commands.literal("dev")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("exam")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("start")
                                        .then(rank()
                                                .executes(context -> devExam(context))))
                                .then(Commands.literal("stop")
                                        .executes(context -> answer(context,
                                                LicenceExam.stop(context.getSource().getPlayerOrException()))))
                                .then(Commands.literal("skip")
                                        .executes(context -> answer(context,
                                                LicenceExam.skip(context.getSource().getPlayerOrException()))))
                                .then(Commands.literal("cooldown")
                                        .executes(context -> devCooldown(context)))
                                .then(Commands.literal("raise")
                                        .then(rank()
                                                .executes(context -> devRaise(context)))))
                        .then(Commands.literal("bossrush")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("start")
                                        .then(rank()
                                                .executes(context -> startRush(context, true))))
                                .then(Commands.literal("stop")
                                        .executes(context -> rushAnswer(context,
                                                BossRush.stop(context.getSource().getPlayerOrException()))))
                                .then(Commands.literal("skip")
                                        .executes(context -> rushAnswer(context,
                                                BossRush.skip(context.getSource().getPlayerOrException()))))
                                .then(Commands.literal("status")
                                        .executes(context -> devStatus(context))))));
    }

    /** The {@code <rank>} argument, tab-completed with the known rank words. */
    private static RequiredArgumentBuilder<CommandSourceStack, String> rank() {
        // word() accepts any single unquoted token, and suggestions only help tab-completion
        // without restricting input. An unknown word therefore still reaches the executes handler,
        // which is why every handler checks rankOf for null.
        return Commands.argument("rank", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(ArenaSupport.rankWords(), builder));
    }

    /**
     * The parsed {@code <rank>} argument, or {@code null} when it does not name a known rank.
     */
    @Nullable
    private static DungeonRank rankOf(CommandContext<CommandSourceStack> context) {
        // tryParse yields an Optional; an empty result is flattened to null so callers can test it
        // with one comparison.
        return DungeonRank.tryParse(StringArgumentType.getString(context, "rank")).orElse(null);
    }

    private static int unknownRank(CommandContext<CommandSourceStack> context) {
        // Echoes the word that was typed plus every known rank word joined by ", ", so the player
        // sees the valid choices in one message.
        context.getSource().sendFailure(Component.translatable("message.slrdungeons.bossrush.unknown_rank",
                StringArgumentType.getString(context, "rank"),
                String.join(", ", ArenaSupport.rankWords())));
        // Returning 0 reports the command as not successful without throwing.
        return 0;
    }

    // ------------------------------------------------------------------ Player: the exam

    private static int examStatus(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The status lines come back as a list and are relayed unchanged through lines.
        return lines(context, LicenceExam.status(context.getSource().getPlayerOrException()));
    }

    // ------------------------------------------------------------------ Player: the Boss Rush

    private static int rushOverview(CommandContext<CommandSourceStack> context) {
        // Needs only the server, not a player, so this verb works from the console too.
        return lines(context, BossRush.overview(context.getSource().getServer()));
    }

    /** Shared by the player and dev starts; {@code dev} is passed through to {@link BossRush}. */
    private static int startRush(CommandContext<CommandSourceStack> context, boolean dev) throws CommandSyntaxException {
        // The rank is validated before the player is resolved, so a bad rank word is reported even
        // from a non-player source.
        DungeonRank rank = rankOf(context);
        if (rank == null) {
            return unknownRank(context);
        }
        return rushAnswer(context,
                BossRush.start(context.getSource().getPlayerOrException(), rank, dev));
    }

    /**
     * A null rank asks BossRush for the board without a rank filter, unless the rank node was
     * actually typed.
     */
    private static int board(CommandContext<CommandSourceStack> context, @Nullable DungeonRank rank) {
        // The parsed nodes are slrdungeons, top and bossrush, giving a size of 3 without a rank
        // and 4 with one. So size 4 combined with a null rank means a word was typed that tryParse
        // rejected.
        if (rank == null && context.getNodes().size() > 3) {
            // `top bossrush <rank>` exists, but its <rank> argument did not parse: never fall back to the overview
            return unknownRank(context);
        }
        // Highlight the executing player when it is one; the console simply gets the board.
        UUID self = context.getSource().getEntity() instanceof ServerPlayer player ? player.getUUID() : null;
        // self is null for the console, so no row is highlighted.
        return lines(context, BossRush.board(context.getSource().getServer(), rank, self));
    }

    // ------------------------------------------------------------------ Dev: exam

    private static int devExam(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Unlike the player exam start, this path always hands LicenceExam a concrete rank.
        DungeonRank rank = rankOf(context);
        if (rank == null) {
            return unknownRank(context);
        }
        return answer(context,
                LicenceExam.start(context.getSource().getPlayerOrException(), rank));
    }

    private static int devCooldown(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Clears for the executing player only; the success message is sent unconditionally and
        // broadcast to other operators (true).
        LicenceExam.clearCooldown(context.getSource().getPlayerOrException());
        context.getSource().sendSuccess(() -> Component.translatable(
                "message.slrdungeons.dev.exam.cooldown_cleared"), true);
        return 1;
    }

    private static int devRaise(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        DungeonRank rank = rankOf(context);
        if (rank == null) {
            return unknownRank(context);
        }
        ServerPlayer player = context.getSource().getPlayerOrException();
        // The boolean result picks both the message key and the return value. A refused raise
        // still goes out through sendSuccess, just with the not_raised text.
        boolean raised = SoloCraftCompat.raiseLicence(player, rank);
        // Read after the raise attempt, so the message shows the rank as it stands now.
        int now = SoloCraftCompat.getHunterRankNumber(player);
        context.getSource().sendSuccess(() -> Component.translatable(
                raised ? "message.slrdungeons.dev.exam.raised" : "message.slrdungeons.dev.exam.not_raised",
                LicenceExam.rankName(SoloCraftCompat.licenceRank(rank)),
                now <= 0 ? "-" : DungeonRank.fromNumeric(now).id()), true);
        // Reports 0 when the raise was refused, even though the chat line was a success message.
        return raised ? 1 : 0;
    }

    private static int devStatus(CommandContext<CommandSourceStack> context) {
        // The four arguments fill the translation's placeholders in order: exam running value, 8,
        // rush running value, 8. Reordering them changes the displayed text. false keeps it out of
        // the operator broadcast.
        context.getSource().sendSuccess(() -> Component.translatable(
                "message.slrdungeons.dev.exam.status",
                LicenceExam.running(), 8,
                BossRush.running(), 8), false);
        return 1;
    }

    // ------------------------------------------------------------------ Helpers

    private static int lines(CommandContext<CommandSourceStack> context, List<Component> lines) {
        // Each component is sent as its own chat line, unbroadcast. An empty list sends nothing
        // yet still returns 1.
        for (Component line : lines) {
            context.getSource().sendSuccess(() -> line, false);
        }
        return 1;
    }

    /**
     * LicenceExam and BossRush each have their own Outcome type with the same ok/message pair.
     * These two adapters feed both into reply.
     */
    private static int answer(CommandContext<CommandSourceStack> context, LicenceExam.Outcome outcome) {
        return reply(context, outcome.ok(), outcome.message());
    }

    private static int rushAnswer(CommandContext<CommandSourceStack> context, BossRush.Outcome outcome) {
        return reply(context, outcome.ok(), outcome.message());
    }

    /**
     * The single place that maps an Outcome to chat and to the 1/0 result Brigadier sees.
     */
    private static int reply(CommandContext<CommandSourceStack> context, boolean ok, Component message) {
        if (!ok) {
            // Failures return 0
            context.getSource().sendFailure(message);
            return 0;
        }
        // copy() gives a fresh MutableComponent, so applying the aqua style does not alter the
        // Component held by the Outcome.
        context.getSource().sendSuccess(() -> message.copy().withStyle(ChatFormatting.AQUA), false);
        return 1;
    }
}
