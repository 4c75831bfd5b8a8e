// Stand-in for Minecraft's net.minecraft.server.commands.TimeCommand (not served by any registry): "/time set|add|query" for the host console.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/** Sets or reads the time of day (in ticks, 24000 a day) of every level. */
public final class TimeCommand {
    private TimeCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("time")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("set")
                        .then(Commands.literal("day").executes(context -> setTime(context.getSource(), 1000)))
                        .then(Commands.literal("noon").executes(context -> setTime(context.getSource(), 6000)))
                        .then(Commands.literal("night").executes(context -> setTime(context.getSource(), 13000)))
                        .then(Commands.literal("midnight").executes(context -> setTime(context.getSource(), 18000)))
                        .then(Commands.argument("time", TickCommand.time())
                                .executes(context -> setTime(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "time")))))
                .then(Commands.literal("add")
                        .then(Commands.argument("time", TickCommand.time())
                                .executes(context -> addTime(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "time")))))
                .then(Commands.literal("query")
                        .then(Commands.literal("daytime").executes(context -> query(context.getSource(),
                                (int) (context.getSource().getLevel().getDayTime() % 24000L))))
                        .then(Commands.literal("gametime").executes(context -> query(context.getSource(),
                                (int) (context.getSource().getLevel().getGameTime() % Integer.MAX_VALUE))))
                        .then(Commands.literal("day").executes(context -> query(context.getSource(),
                                (int) (context.getSource().getLevel().getDayTime() / 24000L % Integer.MAX_VALUE))))));
    }

    private static int setTime(CommandSourceStack source, int time) {
        for (ServerLevel level : source.getServer().getAllLevels()) {
            level.setDayTime(time);
        }
        source.sendSuccess(() -> Component.translatableWithFallback("commands.time.set", "Set the time to %s", time),
                true);
        // The game's command returns the resulting time of day, the day time modulo 24000, rather
        // than the value given, so /time set 30000 returns 30000 here where the game would return
        // 6000.
        return time;
    }

    private static int addTime(CommandSourceStack source, int amount) {
        for (ServerLevel level : source.getServer().getAllLevels()) {
            level.setDayTime(level.getDayTime() + amount);
        }
        int now = (int) (source.getLevel().getDayTime() % 24000L);
        source.sendSuccess(() -> Component.translatableWithFallback("commands.time.set", "Set the time to %s", now),
                true);
        return now;
    }

    private static int query(CommandSourceStack source, int value) {
        source.sendSuccess(() -> Component.translatableWithFallback("commands.time.query", "The time is %s", value),
                false);
        return value;
    }
}
