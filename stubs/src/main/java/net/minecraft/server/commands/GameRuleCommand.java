// Stand-in for Minecraft's net.minecraft.server.commands.GameRuleCommand (not served by any registry): "/gamerule <rule> [<value>]" for the host console.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

/**
 * Reads or sets a game rule, vanilla's and the mod's alike. Rules are looked up when the command runs, so rules a
 * mod declares after the command tree was built are found too.
 */
public final class GameRuleCommand {
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_RULE = new DynamicCommandExceptionType(
            name -> Component.translatableWithFallback("commands.gamerule.unknown", "Unknown game rule '%s'", name));
    private static final DynamicCommandExceptionType ERROR_BAD_VALUE = new DynamicCommandExceptionType(
            value -> Component.translatableWithFallback("commands.gamerule.invalid", "Invalid value '%s'", value));

    private GameRuleCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("gamerule")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // Rule names and values are plain words checked when the command runs, whereas Minecraft
        // registers a literal per rule with a typed boolean or integer argument, so an unknown
        // rule or bad value fails at parse time there.
        root.then(Commands.argument("rule", StringArgumentType.word())
                .suggests((context, builder) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                        GameRules.getRuleTypes().keySet().stream().map(GameRules.Key::getId), builder))
                .executes(context -> query(context.getSource(), StringArgumentType.getString(context, "rule")))
                .then(Commands.argument("value", StringArgumentType.word())
                        .executes(context -> set(context.getSource(), StringArgumentType.getString(context, "rule"),
                                StringArgumentType.getString(context, "value")))));
        dispatcher.register(root);
    }

    private static GameRules.Value<?> rule(CommandSourceStack source, String name) throws CommandSyntaxException {
        GameRules.Key<?> key = GameRules.keyByName(name);
        if (key == null) {
            throw ERROR_UNKNOWN_RULE.create(name);
        }
        return valueOf(source.getLevel().getGameRules(), key);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static GameRules.Value<?> valueOf(GameRules rules, GameRules.Key<?> key) {
        return rules.getRule((GameRules.Key) key);
    }

    private static int query(CommandSourceStack source, String name) throws CommandSyntaxException {
        GameRules.Value<?> value = rule(source, name);
        source.sendSuccess(() -> Component.translatableWithFallback("commands.gamerule.query",
                "Gamerule %s is currently set to: %s", name, value.serialize()), false);
        return value.getCommandResult();
    }

    private static int set(CommandSourceStack source, String name, String text) throws CommandSyntaxException {
        GameRules.Value<?> value = rule(source, name);
        String before = value.serialize();
        if (value instanceof GameRules.BooleanValue && !text.equals("true") && !text.equals("false")) {
            throw ERROR_BAD_VALUE.create(text);
        }
        if (value instanceof GameRules.IntegerValue) {
            try {
                Integer.parseInt(text);
            } catch (NumberFormatException e) {
                throw ERROR_BAD_VALUE.create(text);
            }
        }
        value.setFromString(text, source.getServer());
        if (value.serialize().equals(before) && !before.equals(text)) {
            throw ERROR_BAD_VALUE.create(text);
        }
        source.sendSuccess(() -> Component.translatableWithFallback("commands.gamerule.set",
                "Gamerule %s is now set to: %s", name, value.serialize()), true);
        return value.getCommandResult();
    }
}
