// Stand-in for Minecraft's net.minecraft.commands.Commands (not served by any registry): the server's command dispatcher and the builder helpers slrdungeons calls.
package net.minecraft.commands;

import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;

/**
 * Holds the dispatcher every server command is registered in and runs typed lines through it: parse errors
 * and failures go back to the source in red with the place they occurred, as the game shows them.
 */
public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger("Commands");

    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_MODERATORS = 1;
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;
    public static final int LEVEL_OWNERS = 4;

    /**
     * The dispatcher starts empty in this stub; the game's Commands constructor registers every
     * vanilla command into it.
     */
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final CommandSelection selection;

    public Commands(CommandSelection selection) {
        this.selection = selection;
    }

    public Commands() {
        this(CommandSelection.ALL);
    }

    public CommandSelection getSelection() {
        return selection;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }

    /** Runs a typed line, with or without its leading '/'. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        command = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(command, source), command);
    }

    /** Runs a parsed line; NeoForge's CommandEvent may cancel it or replace it first. */
    public void performCommand(ParseResults<CommandSourceStack> parseResults, String command) {
        CommandSourceStack source = parseResults.getContext().getSource();
        try {
            CommandEvent event = new CommandEvent(parseResults);
            NeoForge.EVENT_BUS.post(event);
            if (event.isCanceled()) {
                if (event.getException() instanceof CommandSyntaxException syntax) {
                    reportSyntax(source, syntax);
                } else if (event.getException() != null) {
                    throw event.getException();
                }
                return;
            }
            dispatcher.execute(event.getParseResults());
        } catch (CommandSyntaxException e) {
            reportSyntax(source, e);
        } catch (Throwable e) {
            LOGGER.error("Command exception: /{}", command, e);
            String detail = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
            source.sendFailure(Component.translatableWithFallback("command.failed", "An unexpected error occurred trying to execute that command"));
            // The detail goes out as a second failure line here; the game instead attaches it as
            // hover text on the command.failed message.
            source.sendFailure(Component.literal(detail));
        }
    }

    private static void reportSyntax(CommandSourceStack source, CommandSyntaxException e) {
        source.sendFailure(fromMessage(e.getRawMessage()));
        if (e.getInput() != null && e.getCursor() >= 0) {
            String input = e.getInput();
            int at = Math.min(input.length(), e.getCursor());
            StringBuilder context = new StringBuilder();
            if (at > CommandSyntaxException.CONTEXT_AMOUNT) {
                context.append("...");
            }
            context.append(input, Math.max(0, at - CommandSyntaxException.CONTEXT_AMOUNT), at);
            context.append(input.substring(at));
            context.append("<--[HERE]");
            // This stub sends one plain literal; the game underlines the text after the cursor,
            // translates the HERE marker and makes the line clickable to suggest the command
            // again.
            source.sendFailure(Component.literal(context.toString()));
        }
    }

    /** A brigadier message as chat text. */
    public static Component fromMessage(Message message) {
        return message instanceof Component component ? component : Component.literal(message.getString());
    }

    /** Which side's commands are being registered. */
    public enum CommandSelection {
        ALL(true, true),
        DEDICATED(false, true),
        INTEGRATED(true, false);

        private final boolean includeIntegrated;
        private final boolean includeDedicated;

        CommandSelection(boolean includeIntegrated, boolean includeDedicated) {
            this.includeIntegrated = includeIntegrated;
            this.includeDedicated = includeDedicated;
        }

        public boolean includeIntegrated() {
            return includeIntegrated;
        }

        public boolean includeDedicated() {
            return includeDedicated;
        }
    }
}
