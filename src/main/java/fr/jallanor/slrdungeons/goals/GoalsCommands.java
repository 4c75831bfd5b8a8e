/*
 * Registers the `/slrdungeons` command tree whenever commands are registered. It has a player
 * `daily` branch that lists and rerolls periodic quests, and a `dev goals` branch for permission
 * level 2 that reports, redraws, completes, sets and pays quests and Codex pages. Each handler
 * first resolves the calling player, then delegates to PeriodicQuests, CodexRewards, DungeonCodex
 * or the system progress helpers, and answers in chat. Slots run from 1 to 5 across both boards:
 * daily quests take 1 to 3 and weekly quests start at 4. Handlers return 1 on success and 0 when
 * nothing changed, except backpay, which returns the number of pages paid.
 */
package fr.jallanor.slrdungeons.goals;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.goals.codex.CodexRewards;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicBoard;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicClock;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicQuests;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicTemplate;
import fr.jallanor.slrdungeons.progress.DungeonCodex;
import fr.jallanor.slrdungeons.progress.system.SystemDailyTask;
import fr.jallanor.slrdungeons.progress.system.SystemEvolution;
import fr.jallanor.slrdungeons.progress.system.SystemFeature;

import java.util.Arrays;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** The {@code /slrdungeons} daily-and-goals commands: {@code daily} and {@code daily reroll}
 *  for players, plus the dev-only reports and resets under {@code dev goals}
 *  (permission 2). */
@EventBusSubscriber(modid = "slrdungeons")
public final class GoalsCommands {

    /**
     * Upper bound of every `slot` argument, so Brigadier rejects 0 or 6 before a handler runs; it
     * covers three daily slots plus weekly slots numbered from 4.
     */
    private static final int SLOTS = 5;

    private GoalsCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Rebuilds and registers the whole tree on each registration event, so a reload gets fresh
        // nodes.
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // A bare `daily` lists the boards, while `daily reroll` only executes once a slot is
        // given.
        var daily = Commands.literal("daily")
                .executes(GoalsCommands::list)
                .then(Commands.literal("reroll")
                        .then(Commands.argument("slot", IntegerArgumentType.integer(1, SLOTS))
                                .executes(GoalsCommands::reroll)));

        // `reset` with no scope passes null, which devReset reports as redrawing both boards. The
        // suggestion lists below only help tab completion: `word()` still accepts any token, and
        // the handlers deal with unknown ids.
        var goals = Commands.literal("goals")
                .executes(GoalsCommands::devReport)
                .then(Commands.literal("reset")
                        .executes(ctx -> devReset(ctx, null))
                        .then(Commands.literal("daily")
                                .executes(ctx -> devReset(ctx, PeriodicTemplate.Scope.DAILY)))
                        .then(Commands.literal("weekly")
                                .executes(ctx -> devReset(ctx, PeriodicTemplate.Scope.WEEKLY))))
                .then(Commands.literal("complete")
                        .then(Commands.argument("slot", IntegerArgumentType.integer(1, SLOTS))
                                .executes(GoalsCommands::devComplete)))
                .then(Commands.literal("set")
                        .then(Commands.argument("slot", IntegerArgumentType.integer(1, SLOTS))
                                .then(Commands.argument("template", StringArgumentType.word())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                Arrays.stream(PeriodicTemplate.values())
                                                        .map(PeriodicTemplate::id), b))
                                        .executes(GoalsCommands::devSet))))
                .then(Commands.literal("codex")
                        .then(Commands.argument("dungeon", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                        ContentIndex.dungeonList()
                                                .stream().map(DungeonEntry::id), b))
                                .executes(GoalsCommands::devCodex)))
                .then(Commands.literal("unpay")
                        .executes(GoalsCommands::devUnpay))
                .then(Commands.literal("backpay")
                        .executes(GoalsCommands::devBackPay));

        // The permission check sits on the `dev` node, so the whole `goals` subtree is hidden and
        // unusable below level 2, while `daily` stays open to everyone.
        dispatcher.register(Commands.literal("slrdungeons")
                .then(daily)
                .then(Commands.literal("dev")
                        .requires(s -> s.hasPermission(2))
                        .then(goals)));
    }

    // --- player ---

    private static int list(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Throws CommandSyntaxException when the source is not a player, such as the console or a
        // command block, so nothing below runs without one.
        ServerPlayer player = ctx.getSource().getPlayerOrException();

        // The active tier controls both whether the daily task line appears and the goal shown
        // next to its progress.
        var tier = SystemEvolution.activeTier(player);

        // The daily task first, when the tier has unlocked it.
        if (tier.unlocks(SystemFeature.DAILY_TASK)) {
            // The task line is sent before the quest check, so it still shows when periodic quests
            // are off.
            player.sendSystemMessage(SystemDailyTask.done(player)
                    ? Component.translatable("goals.slrdungeons.cmd.task_done").withStyle(ChatFormatting.GOLD)
                    : Component.translatable("goals.slrdungeons.cmd.task",
                            SystemDailyTask.progress(player),
                            tier.dailyGoal()).withStyle(ChatFormatting.AQUA));
        }

        // When quests are off, the command reports that and returns 0 even though the task line
        // above may already have been sent.
        if (!PeriodicQuests.running(player)) {
            player.sendSystemMessage(Component.translatable("goals.slrdungeons.off")
                    .withStyle(ChatFormatting.GRAY));
            return 0;
        }
        PeriodicBoard board = PeriodicQuests.board(player);
        // Wall-clock time in epoch seconds, subtracted from each scope's next reset to get the
        // countdown shown in the header.
        long now = System.currentTimeMillis() / 1000L;
        int slot = 1;
        // Numbering relies on the scopes' declaration order, with DAILY first, so that slots 1 to
        // 3 are daily as reroll expects.
        for (PeriodicTemplate.Scope scope : PeriodicTemplate.Scope.values()) {
            long resetAt = scope == PeriodicTemplate.Scope.DAILY
                    ? PeriodicClock.nextDaily()
                    : PeriodicClock.nextWeekly();
            player.sendSystemMessage(Component.translatable(
                            "goals.slrdungeons.cmd.header_" + scope.id(),
                            PeriodicClock.remaining(resetAt - now))
                    .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD));
            for (PeriodicBoard.Quest quest : board.quests(scope)) {
                player.sendSystemMessage(quest.done()
                        ? Component.translatable("goals.slrdungeons.cmd.line_done",
                                slot, PeriodicQuests.text(quest)).withStyle(ChatFormatting.GOLD)
                        : Component.translatable("goals.slrdungeons.cmd.line",
                                slot, PeriodicQuests.text(quest), quest.progress(), quest.goal(),
                                quest.points()).withStyle(ChatFormatting.WHITE));
                slot++;
            }
            // Forces weekly numbering to 4 even if the daily board has fewer than three quests.
            // For example, with two daily quests the counter would stand at 3, but weekly still
            // shows as 4 and 5, matching reroll's slot mapping. The reset after the weekly pass is
            // harmless because the counter is not read again.
            slot = 4; // weekly numbering starts at 4
            if (board.bonusPaid(scope)) {
                player.sendSystemMessage(Component.translatable(
                        "goals.slrdungeons.cmd.bonus_" + scope.id()).withStyle(ChatFormatting.GOLD));
            }
        }
        // A final line says whether the free reroll is still available on this board.
        player.sendSystemMessage(Component.translatable(
                        PeriodicQuests.rerollReady(board) ? "goals.slrdungeons.cmd.reroll_ready"
                                : "goals.slrdungeons.cmd.reroll_used")
                .withStyle(ChatFormatting.GRAY));
        return 1;
    }

    private static int reroll(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        int slot = IntegerArgumentType.getInteger(ctx, "slot");
        // The reroll outcome decides both the message key and the return value; only REROLLED
        // counts as success.
        PeriodicQuests.Reroll result = PeriodicQuests.reroll(player, slot);
        if (result == PeriodicQuests.Reroll.REROLLED) {
            // Show what the fresh draw rolled.
            PeriodicTemplate.Scope scope = slot <= 3 ? PeriodicTemplate.Scope.DAILY : PeriodicTemplate.Scope.WEEKLY;
            // Converts the 1-based slot into an index within its scope's list: slot 2 gives daily
            // index 1, and slot 5 gives 5 - 3 - 1 = weekly index 1.
            int index = slot <= 3 ? slot - 1 : slot - 3 - 1;
            // The board is read again after the reroll so the message shows the newly drawn quest,
            // not the replaced one.
            PeriodicBoard.Quest fresh = PeriodicQuests.board(player).quests(scope).get(index);
            player.sendSystemMessage(Component.translatable(
                            result.key(), slot, PeriodicQuests.text(fresh))
                    .withStyle(ChatFormatting.AQUA));
            return 1;
        }
        // Other outcomes use their own key with only the slot number, and return 0.
        player.sendSystemMessage(Component.translatable(result.key(), slot)
                .withStyle(ChatFormatting.GRAY));
        return 0;
    }

    // --- dev ---

    private static int devReport(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        PeriodicBoard board = PeriodicQuests.board(player);
        StringBuilder out = new StringBuilder();
        // Builds one multi-line message. Each board's stored period is shown next to the clock's
        // current day or week, so a stale board shows up as differing numbers.
        out.append("Goals for ").append(player.getGameProfile().getName())
                .append(": day ").append(board.period(PeriodicTemplate.Scope.DAILY))
                .append(" (now ").append(PeriodicClock.today())
                .append("), week ").append(board.period(PeriodicTemplate.Scope.WEEKLY))
                .append(" (now ").append(PeriodicClock.thisWeek())
                .append("), reroll ").append(PeriodicQuests.rerollReady(board) ? "ready" : "used");
        int slot = 1;
        for (PeriodicTemplate.Scope scope : PeriodicTemplate.Scope.values()) {
            for (PeriodicBoard.Quest quest : board.quests(scope)) {
                // Same slot numbering as the player listing: the counter increments inline and
                // resets to 4 after each scope.
                out.append("\n [").append(slot++).append("] ").append(quest.template().id())
                        .append(' ').append(quest.progress()).append('/').append(quest.goal())
                        .append(quest.done() ? " done" : "")
                        .append(", ").append(quest.points()).append(" pts, ")
                        .append(quest.essence()).append(" essence, rank ")
                        .append(DungeonRank.fromNumeric(quest.rank()).id());
            }
            slot = 4;
            out.append("\n bonus ").append(scope.id())
                    .append(board.bonusPaid(scope) ? " paid" : " open");
        }
        out.append("\n codex pages ").append(CodexRewards.pagesDone(player))
                .append('/').append(CodexRewards.pagesTotal());
        // Copied to a local because the message supplier passed to sendSuccess needs an
        // effectively final value. The `false` argument keeps the message from being broadcast to
        // other operators.
        String text = out.toString();
        ctx.getSource().sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    private static int devReset(CommandContext<CommandSourceStack> ctx,
                                PeriodicTemplate.Scope only) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // A null scope redraws both boards; otherwise only the named scope is redrawn.
        PeriodicQuests.forceReset(player, only);
        ctx.getSource().sendSuccess(() -> Component.literal("Redrew "
                + (only == null ? "both boards" : "the " + only.id() + " board")
                + " for " + player.getGameProfile().getName()
                + ", free reroll restored"), false);
        // Ends with the full report, so the command's result is the report's result (1).
        return devReport(ctx);
    }

    private static int devComplete(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        int slot = IntegerArgumentType.getInteger(ctx, "slot");
        // False when the slot is empty or already done; the return value mirrors this as 1 or 0.
        boolean done = PeriodicQuests.complete(player, slot);
        ctx.getSource().sendSuccess(() -> Component.literal(done
                ? "Completed slot " + slot : "Slot " + slot + " is empty or already complete"), false);
        return done ? 1 : 0;
    }

    private static int devSet(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        int slot = IntegerArgumentType.getInteger(ctx, "slot");
        String id = StringArgumentType.getString(ctx, "template");
        PeriodicTemplate template = PeriodicTemplate.byId(id);
        // Short-circuits, so an unknown template id never reaches place. place itself refuses a
        // template of the wrong scope or one already on the board.
        boolean placed = template != null && PeriodicQuests.place(player, slot, template);
        ctx.getSource().sendSuccess(() -> Component.literal(placed
                ? "Slot " + slot + " is now " + id
                : "Cannot put " + id + " in slot " + slot + " (unknown, wrong scope, or already on the board)"), false);
        return placed ? 1 : 0;
    }

    private static int devCodex(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        String id = StringArgumentType.getString(ctx, "dungeon");
        var dungeon = ContentIndex.dungeon(id);
        // The dungeon id is free text, so an unknown id ends with a failure message and result 0.
        if (dungeon.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("No dungeon " + id));
            return 0;
        }
        // Record the clear if it is missing, then force the page pay.
        if (!DungeonCodex.hasCleared(player, id)) {
            DungeonCodex.recordClear(player, id);
        }
        // Pays the page at the dungeon's own rank. False means it was already paid or Codex
        // rewards are disabled.
        boolean paid = CodexRewards
                .pageCompleted(player, dungeon.get().rank(), id);
        ctx.getSource().sendSuccess(() -> Component.literal(paid
                ? "Page " + id + " completed and paid"
                : "Page " + id + " was already paid, or slrCodexRewards is off"), false);
        return paid ? 1 : 0;
    }

    private static int devUnpay(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // Clears only the record of paid pages; titles stay, so a later login or backpay pays
        // those pages again.
        CodexRewards.forgetPaid(player);
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Forgot which Codex pages were paid for " + player.getGameProfile().getName()
                        + " (titles kept); next login or `dev goals backpay` pays them again"), false);
        return 1;
    }

    private static int devBackPay(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        int pages = CodexRewards.backPay(player);
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Back-paid " + pages + " Codex page(s)"), false);
        // The number of pages paid becomes the command result, so it is 0 when nothing was owed.
        return pages;
    }
}
