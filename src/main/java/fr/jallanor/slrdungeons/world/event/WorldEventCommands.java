package fr.jallanor.slrdungeons.world.event;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.jallanor.slrdungeons.jeju.JejuHandler;
import fr.jallanor.slrdungeons.world.shrine.Shrines;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Dev commands to drive the world events by hand: {@code /slrdungeons dev event ...}. Each verb
 * calls the event's own entry point, so what it does is what the event does when it comes by
 * itself.
 */
public final class WorldEventCommands {

    /** Warning before a forced invasion starts: ten seconds, enough to read the announcement. */
    private static final long INVASION_WARNING_TICKS = 200L;
    /** Reach within which hunters count as winners of a forced awakening. */
    private static final double AWAKEN_REACH = 48.0;

    private WorldEventCommands() {}

    /** The {@code event} subtree, attached under {@code dev} by DevCommands. */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // The dev node already requires level 2; the check is repeated so the branch keeps it
        // wherever it is attached.
        return Commands.literal("event")
            .requires(source -> source.hasPermission(2))
            .then(Commands.literal("status").executes(WorldEventCommands::status))
            .then(Commands.literal("invasion")
                .then(Commands.literal("start").executes(ctx -> {
                    Invasions.Start start = Invasions.start(player(ctx), INVASION_WARNING_TICKS);
                    return say(ctx, start.message(), start.started());
                }))
                .then(Commands.literal("stop").executes(ctx -> say(ctx, Invasions.stop(level(ctx)), true))))
            .then(Commands.literal("redmoon")
                .then(Commands.literal("start").executes(ctx -> say(ctx, RedMoon.forceStart(level(ctx)), true)))
                .then(Commands.literal("dawn").executes(ctx -> say(ctx, RedMoon.finish(level(ctx), true), true)))
                .then(Commands.literal("stop").executes(ctx -> say(ctx, RedMoon.finish(level(ctx), false), true))))
            .then(Commands.literal("camp")
                .executes(ctx -> say(ctx, EscapeeCamps.forceCamp(player(ctx)), true))
                .then(Commands.literal("dismantle")
                    .executes(ctx -> say(ctx, EscapeeCamps.dismantleNearest(player(ctx)), true))))
            .then(Commands.literal("redgate")
                .executes(ctx -> say(ctx, SurpriseRedGates.forceFor(player(ctx)), true)))
            .then(Commands.literal("shrine")
                .executes(WorldEventCommands::shrines)
                .then(Commands.literal("awaken")
                    .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .executes(WorldEventCommands::awaken))))
            .then(Commands.literal("jeju").executes(ctx -> {
                boolean waking = JejuHandler.wakeNow(overworld(ctx));
                return say(ctx, Component.translatable(waking
                    ? "message.slrdungeons.dev.event.jeju.waking"
                    : "message.slrdungeons.dev.event.jeju.refused"), waking);
            }));
    }

    /** One line per event: what stands and what is remembered. */
    private static int status(CommandContext<CommandSourceStack> ctx) {
        ServerLevel overworld = overworld(ctx);
        int[] camps = EscapeeCamps.counts(overworld);
        int[] surprises = SurpriseRedGates.counts(overworld);
        List<Component> lines = List.of(
            Invasions.describe(overworld),
            Component.translatable("message.slrdungeons.dev.event.status.red_moon",
                RedMoon.active(overworld) ? "up" : "down", RedMoon.night(overworld)),
            Component.translatable("message.slrdungeons.dev.event.status.golden", GoldenGates.tracked(overworld)),
            Component.translatable("message.slrdungeons.dev.event.status.camps", camps[0], camps[1]),
            Component.translatable("message.slrdungeons.dev.event.status.redgates", surprises[0], surprises[1]),
            Component.translatable("message.slrdungeons.dev.event.status.shrines", Shrines.all(overworld).size()));
        for (Component line : lines) {
            ctx.getSource().sendSuccess(() -> line.copy().withStyle(ChatFormatting.AQUA), false);
        }
        return 1;
    }

    /** Every standing shrine: id, kind and where. */
    private static int shrines(CommandContext<CommandSourceStack> ctx) {
        List<Shrines.Shrine> all = Shrines.all(overworld(ctx));
        if (all.isEmpty()) {
            return say(ctx, Component.translatable("message.slrdungeons.dev.event.shrine.none"), false);
        }
        for (Shrines.Shrine shrine : all) {
            ctx.getSource().sendSuccess(() -> Component.translatable("message.slrdungeons.dev.event.shrine.line",
                shrine.id, shrine.kind.id(), shrine.centre.getX(), shrine.centre.getY(), shrine.centre.getZ())
                .withStyle(ChatFormatting.AQUA), false);
        }
        return all.size();
    }

    /** Awaken a shrine as a won trial would, the hunters around it taking the reward. */
    private static int awaken(CommandContext<CommandSourceStack> ctx) {
        ServerLevel overworld = overworld(ctx);
        int id = IntegerArgumentType.getInteger(ctx, "id");
        Optional<Shrines.Shrine> shrine = Shrines.byId(overworld, id);
        if (shrine.isEmpty()) {
            return say(ctx, Component.translatable("message.slrdungeons.dev.event.shrine.unknown", id), false);
        }
        List<ServerPlayer> winners = EventSupport.huntersNear(overworld, shrine.get().centre, AWAKEN_REACH);
        Shrines.awakenNow(overworld, shrine.get(), winners);
        return say(ctx, Component.translatable("message.slrdungeons.dev.event.shrine.awakened", id, winners.size()), true);
    }

    /**
     * A non-player source such as the console fails the verbs that need a hunter with the standard
     * player-required error.
     */
    private static ServerPlayer player(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return ctx.getSource().getPlayerOrException();
    }

    private static ServerLevel level(CommandContext<CommandSourceStack> ctx) {
        return ctx.getSource().getLevel();
    }

    /** Shrines, the red moon and the Jeju king all live in the overworld. */
    private static ServerLevel overworld(CommandContext<CommandSourceStack> ctx) {
        return ctx.getSource().getServer().overworld();
    }

    /** Success lines go out in aqua and count 1; a refusal goes out as a failure and counts 0. */
    private static int say(CommandContext<CommandSourceStack> ctx, Component said, boolean ok) {
        if (ok) {
            ctx.getSource().sendSuccess(() -> said.copy().withStyle(ChatFormatting.AQUA), false);
            return 1;
        }
        ctx.getSource().sendFailure(said);
        return 0;
    }
}
