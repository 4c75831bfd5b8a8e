// Stand-in for Minecraft's net.minecraft.server.commands.TickCommand (not served by any registry): "/tick step [<time>]" and "/tick query" for the host console.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * The host's game loop is stepped, not timed: the world stands still between typed lines and
 * {@code /tick step <time>} runs that many server ticks at once ({@code 20}, {@code 20t}, {@code 1s}, {@code 1d}).
 */
public final class TickCommand {
    private static final SimpleCommandExceptionType ERROR_INVALID_UNIT = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.time.invalid_unit", "Invalid unit"));

    private TickCommand() {
    }

    /** A tick count, optionally with a unit: t (ticks), s (seconds, 20 ticks) or d (days, 24000 ticks). */
    public static ArgumentType<Integer> time() {
        return reader -> {
            int start = reader.getCursor();
            float amount = reader.readFloat();
            int factor = 1;
            if (reader.canRead() && reader.peek() != ' ') {
                char unit = reader.read();
                factor = switch (unit) {
                    case 't' -> 1;
                    case 's' -> 20;
                    case 'd' -> 24000;
                    default -> {
                        reader.setCursor(start);
                        throw ERROR_INVALID_UNIT.createWithContext(reader);
                    }
                };
            }
            int ticks = Math.round(amount * factor);
            if (ticks < 0) {
                reader.setCursor(start);
                throw com.mojang.brigadier.exceptions.BuiltInExceptions.INTEGER_TOO_SMALL
                        .createWithContext(reader, 0, ticks);
            }
            return ticks;
        };
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("tick")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("query").executes(context -> query(context.getSource())))
                .then(Commands.literal("step")
                        .executes(context -> step(context.getSource(), 1))
                        .then(Commands.argument("time", time())
                                .executes(context -> step(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "time"))))));
    }

    private static int query(CommandSourceStack source) {
        int ticks = source.getServer().getTickCount();
        source.sendSuccess(() -> Component.translatableWithFallback("commands.tick.query.host",
                "The game is stepped: %s tick(s) have run", ticks), false);
        return ticks;
    }

    /** Runs {@code ticks} server ticks now. */
    public static int step(CommandSourceStack source, int ticks) {
        MinecraftServer server = source.getServer();
        source.sendSuccess(() -> Component.translatableWithFallback("commands.tick.step.success",
                "Stepping %s tick(s)", ticks), true);
        for (int i = 0; i < ticks && server.isRunning(); i++) {
            server.tickServer(() -> true);
        }
        return ticks;
    }
}
