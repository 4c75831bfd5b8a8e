/*
 * Registers operator-only developer commands under /slrdungeons dev variety that force or inspect
 * the dungeon variety systems by hand. Each subcommand resolves the calling player, calls one
 * variety helper, and echoes the returned message in aqua through say. The modifier subcommand
 * turns its word argument into an affix set and applies it either to the player's current dungeon
 * instance or to a nearby gate. The status subcommand gathers counters from several helpers into
 * one translated line.
 */
package fr.jallanor.slrdungeons.dungeon.variety;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.solocraft.dungeon.DatapackDungeonGateHandler;
import net.solocraft.entity.DatapackGateEntity;

/** Dev commands to drive the gate variety by hand (gate steering targets the
 * nearest gate, instance effects hit the whole run). */
@EventBusSubscriber(modid = "slrdungeons")
public final class VarietyCommands {

    private VarietyCommands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Permission level 2 is required on the dev node here and again on the variety node that
        // build returns.
        event.getDispatcher().register(Commands.literal("slrdungeons")
            .then(Commands.literal("dev")
                .requires(source -> source.hasPermission(2))
                .then(build())));
    }

    /**
     * The suggestion list is filled once, when the tree is built, and captured by the suggestion
     * lambda for every later use.
     */
    static LiteralArgumentBuilder<CommandSourceStack> build() {
        List<String> affixes = new ArrayList<>();
        for (GateAffix affix : GateAffix.values()) {
            affixes.add(affix.id());
        }
        // Appended so it shows up among the suggestions; modifier matches it case-insensitively
        // and turns it into an empty affix set.
        affixes.add("clear");

        // The rating command passes a null grade when no argument is given, and the parsed grade
        // otherwise.
        return Commands.literal("variety")
            .requires(source -> source.hasPermission(2))
            // The nearest gate outside a run, or the whole instance inside one.
            .then(Commands.literal("modifier")
                .then(Commands.argument("affix", StringArgumentType.word())
                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(affixes, builder))
                    .executes(VarietyCommands::modifier)))
            .then(Commands.literal("secret")
                .executes(ctx -> say(ctx, SecretRooms.force(player(ctx)))))
            .then(Commands.literal("mimic")
                .executes(ctx -> say(ctx, Mimics.arm(player(ctx)))))
            .then(Commands.literal("rescue")
                .executes(ctx -> say(ctx, Rescues.force(player(ctx)))))
            .then(Commands.literal("rating")
                .executes(ctx -> say(ctx, DungeonRating.preview(player(ctx), null)))
                .then(Commands.argument("grade", StringArgumentType.word())
                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(List.of("S", "A", "B", "C"), builder))
                    .executes(ctx -> say(ctx, DungeonRating.preview(player(ctx),
                        DungeonRating.Grade.parse(StringArgumentType.getString(ctx, "grade")))))))
            .then(Commands.literal("status")
                .executes(VarietyCommands::status));
    }

    private static ServerPlayer player(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // A non-player source such as the console makes this throw CommandSyntaxException, so the
        // command fails before any effect is applied.
        return ctx.getSource().getPlayerOrException();
    }

    private static int say(CommandContext<CommandSourceStack> ctx, Component said) {
        // The message is styled on a copy, so the component the helper returned is left unstyled;
        // false keeps it from being broadcast to other operators.
        ctx.getSource().sendSuccess(() -> said.copy().withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    private static int modifier(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer hunter = player(ctx);
        String wanted = StringArgumentType.getString(ctx, "affix");

        // An empty set means clear: both forceInstance and forceGate receive it as is.
        Set<GateAffix> affixes = EnumSet.noneOf(GateAffix.class);
        if (!"clear".equalsIgnoreCase(wanted)) {
            // Any id that byId cannot resolve yields null, and the command stops with a failure
            // message, returning 0 and changing nothing.
            GateAffix affix = GateAffix.byId(wanted);
            if (affix == null) {
                ctx.getSource().sendFailure(Component.translatable(
                    "message.slrdungeons.dev.variety.modifier.unknown", wanted));
                return 0;
            }
            affixes.add(affix);
        }

        // Inside a run it is an instance effect: the whole dungeon follows.
        if (SlrWorlds.inADungeon(hunter.level())) {
            return say(ctx, GateAffixes.forceInstance(hunter, affixes));
        }

        // Outside, steer the nearest gate within 64 blocks that is not generated
        // yet and has a bound dungeon.
        DatapackGateEntity gate = null;
        // Squared distances are compared, so no square root is taken: gates 10 and 20 blocks away
        // compare as 100 and 400.
        double best = Double.MAX_VALUE;
        // inflate grows the player's bounding box by 64 on every axis, so the search area is a
        // box, and a gate near a corner can be farther than 64 blocks in straight-line distance.
        for (DatapackGateEntity found : hunter.level().getEntitiesOfClass(
                DatapackGateEntity.class, hunter.getBoundingBox().inflate(64))) {
            if (DatapackDungeonGateHandler.isGenerated(found)
                    || GateAffixes.boundDungeon(found).isEmpty()) {
                continue;
            }
            double away = found.distanceToSqr(hunter);
            // The strict comparison keeps the first gate found when two are equally far.
            if (away < best) {
                best = away;
                gate = found;
            }
        }
        if (gate == null) {
            ctx.getSource().sendFailure(Component.translatable(
                "message.slrdungeons.dev.variety.modifier.no_gate"));
            return 0;
        }

        GateAffixes.forceGate(gate, affixes);
        // A cleared set is shown as "-", followed by the block coordinates of the steered gate.
        return say(ctx, Component.translatable("message.slrdungeons.dev.variety.modifier.gate",
            affixes.isEmpty() ? Component.literal("-") : GateAffix.names(affixes),
            gate.blockPosition().getX(), gate.blockPosition().getY(), gate.blockPosition().getZ()));
    }

    private static int status(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer hunter = player(ctx);
        ServerLevel level = hunter.serverLevel();

        // Only the first two entries of each counts array are read, and their meaning comes from
        // those helpers; Rescues.counts takes no level.
        int[] affixes = GateAffixes.counts(level);
        int[] caches = SecretRooms.counts(level);
        int[] rescues = Rescues.counts();
        // Holds the affixes of the instance the player is in, shown as "-" when there are none.
        Set<GateAffix> here = GateAffixes.ofInstance(level, Variety.instanceOf(hunter));

        return say(ctx, Component.translatable("message.slrdungeons.dev.variety.status",
            affixes[0], affixes[1], caches[0], caches[1], rescues[0], rescues[1],
            here.isEmpty() ? Component.literal("-") : GateAffix.names(here)));
    }
}
