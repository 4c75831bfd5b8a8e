/*
 * Adds the chronicle commands to the command tree each time commands are registered. The player
 * branch lists the chronicle and replays chapters already heard, and the dev branch, gated at
 * gamemaster level, unlocks or clears chapters. Every executor resolves the calling player first,
 * turns the chapter argument into a Chapter through a shared helper that reports unknown ids, and
 * then hands off to GateChronicle. Each returns 1 on success and 0 on failure.
 */
package fr.jallanor.slrdungeons.story.chronicle;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Opens and re-plays the Gate Chronicle by hand.
 *
 * <pre>
 *   /slrdungeons chronicle                  the table of contents — what has been heard
 *   /slrdungeons chronicle play &lt;chapter&gt;  play a chapter again (only once heard)
 *   /slrdungeons dev chronicle tell &lt;chapter&gt;   [op] play it now, unlocking it too
 *   /slrdungeons dev chronicle reset                  [op] forget every chapter heard
 * </pre>
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class ChronicleCommands {

    /**
     * Holds only static members and is never instantiated.
     */
    private ChronicleCommands() {
    }

    /**
     * Runs on each command registration and adds the whole tree in one register call.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Both chapter arguments suggest every Chapter id, heard or not. The suggestions are only
        // hints, since word() accepts any unquoted token, so ids that are wrong still reach
        // chapter(). The requires on "dev" applies to everything beneath it.
        event.getDispatcher().register(Commands.literal("slrdungeons")
                .then(Commands.literal("chronicle")
                        .executes(ChronicleCommands::contents)
                        .then(Commands.literal("play")
                                .then(Commands.argument("chapter", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                Arrays.stream(ChronicleScript.Chapter.values())
                                                        .map(ChronicleScript.Chapter::id), builder))
                                        .executes(ChronicleCommands::play))))
                .then(Commands.literal("dev")
                        .requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("chronicle")
                                .then(Commands.literal("tell")
                                        .then(Commands.argument("chapter", StringArgumentType.word())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                        Arrays.stream(ChronicleScript.Chapter.values())
                                                                .map(ChronicleScript.Chapter::id), builder))
                                                .executes(ChronicleCommands::tell)))
                                .then(Commands.literal("reset")
                                        .executes(ChronicleCommands::reset)))));
    }

    /**
     * getPlayerOrException throws a syntax exception for non-player sources, so only players can
     * see the contents.
     */
    private static int contents(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        GateChronicle.showContents(ctx.getSource().getPlayerOrException());
        return 1;
    }

    /**
     * Reports the unknown id itself, so callers only need to return 0 on empty. For example, "foo"
     * sends the unknown message with "foo" as its argument.
     */
    private static Optional<ChronicleScript.Chapter> chapter(CommandContext<CommandSourceStack> ctx) {
        String id = StringArgumentType.getString(ctx, "chapter");
        Optional<ChronicleScript.Chapter> chapter = ChronicleScript.Chapter.byId(id);
        if (chapter.isEmpty()) {
            ctx.getSource().sendFailure(Component.translatable("message.slrdungeons.chronicle.unknown", id));
        }
        return chapter;
    }

    private static int play(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The player is resolved before the chapter, so a console source fails here before any id
        // check.
        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
        Optional<ChronicleScript.Chapter> chapter = chapter(ctx);
        if (chapter.isEmpty()) {
            return 0;
        }
        // Only chapters in the hunter's heard set can be replayed. The failure message shows the
        // chapter's hint key rather than its title.
        if (!GateChronicle.heard(hunter).contains(chapter.get())) {
            ctx.getSource().sendFailure(Component.translatable("message.slrdungeons.chronicle.not_yet",
                    Component.translatable(chapter.get().hintKey())));
            return 0;
        }
        // A false result from replay is reported with the no_client message.
        if (!GateChronicle.replay(hunter, chapter.get())) {
            ctx.getSource().sendFailure(Component.translatable("message.slrdungeons.chronicle.no_client"));
            return 0;
        }
        return 1;
    }

    private static int tell(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
        Optional<ChronicleScript.Chapter> chapter = chapter(ctx);
        if (chapter.isEmpty()) {
            return 0;
        }
        // Unlock the chapter; only when unlocking does nothing is it replayed instead.
        boolean told = GateChronicle.unlock(hunter, chapter.get())
                || GateChronicle.replay(hunter, chapter.get());
        // The told flag is passed as a message argument. The false second argument keeps the
        // feedback from being broadcast to other operators.
        ctx.getSource().sendSuccess(() -> Component.translatable("message.slrdungeons.dev.chronicle.told",
                chapter.get().id(), told), false);
        return told ? 1 : 0;
    }

    private static int reset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
        // Clears every heard chapter for the calling player only, and always reports success.
        GateChronicle.forget(hunter);
        ctx.getSource().sendSuccess(() -> Component.translatable("message.slrdungeons.dev.chronicle.reset"), false);
        return 1;
    }
}
