/*
 * Registers the /slrdungeons command tree when the game fires its command registration event.
 * Player duel commands (challenge, accept, decline, forfeit) hand off to Duels, which returns an
 * Outcome that answer turns into a success or failure reply. A public leaderboard reads
 * DuelRatings and prints it through Leaderboards. A dev subtree, gated on permission level 2, can
 * start and stop duels, list duel status, set a rating, and inspect or ride a nearby shadow mount
 * using ShadowMounts calculations.
 */
package fr.jallanor.slrdungeons.duel;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.entity.shadow.ShadowPromotionHandler;
import fr.jallanor.slrdungeons.social.board.Leaderboards;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "slrdungeons")
public final class DuelCommands {

    /**
     * Used both to grow the player's bounding box in mountOf and, cast to int, in the "within 8
     * blocks" failure messages.
     */
    private static final double NEAREST_SHADOW = 8.0;

    private DuelCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The challenger argument is a single word passed to Duels as a plain name; leaving it out
        // passes null instead. The permission check is repeated on the dev node and on its duel
        // and mount children. Ratings set from here are limited to 0 to 5_000 by the integer
        // argument.
        event.getDispatcher().register(Commands.literal("slrdungeons")
                .then(Commands.literal("duel")
                        .then(Commands.literal("accept")
                                .executes(ctx -> answer(ctx, Duels.accept(self(ctx), null)))
                                .then(Commands.argument("challenger", StringArgumentType.word())
                                        .executes(ctx -> answer(ctx, Duels.accept(
                                                self(ctx), StringArgumentType.getString(ctx, "challenger"))))))
                        .then(Commands.literal("decline")
                                .executes(ctx -> answer(ctx, Duels.decline(self(ctx), null)))
                                .then(Commands.argument("challenger", StringArgumentType.word())
                                        .executes(ctx -> answer(ctx, Duels.decline(
                                                self(ctx), StringArgumentType.getString(ctx, "challenger"))))))
                        .then(Commands.literal("forfeit")
                                .executes(ctx -> answer(ctx, Duels.forfeit(self(ctx)))))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> answer(ctx, Duels.challenge(
                                        self(ctx), EntityArgument.getPlayer(ctx, "player"))))))
                .then(Commands.literal("top")
                        .then(Commands.literal("duels")
                                .executes(DuelCommands::top)))
                .then(Commands.literal("dev")
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.literal("duel")
                                .requires(s -> s.hasPermission(2))
                                .then(Commands.literal("start")
                                        .then(Commands.argument("first", EntityArgument.player())
                                                .then(Commands.argument("second", EntityArgument.player())
                                                        .executes(ctx -> answer(ctx, Duels.start(
                                                                EntityArgument.getPlayer(ctx, "first"),
                                                                EntityArgument.getPlayer(ctx, "second"),
                                                                false))))))
                                .then(Commands.literal("stop")
                                        .executes(ctx -> answer(ctx, Duels.stop(self(ctx))))
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> answer(ctx, Duels.stop(
                                                        EntityArgument.getPlayer(ctx, "player"))))))
                                .then(Commands.literal("status")
                                        .executes(DuelCommands::status))
                                .then(Commands.literal("rating")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("value", IntegerArgumentType.integer(0, 5_000))
                                                        .executes(DuelCommands::setRating)))))
                        .then(Commands.literal("mount")
                                .requires(s -> s.hasPermission(2))
                                .then(Commands.literal("info")
                                        .executes(DuelCommands::mountInfo))
                                .then(Commands.literal("ride")
                                        .executes(DuelCommands::mountRide))
                                .then(Commands.literal("stats")
                                        .executes(DuelCommands::mountStats)))));
    }

    /**
     * Throws CommandSyntaxException when the command is run by a non-player source such as the
     * console, which Brigadier reports as a command failure.
     */
    private static ServerPlayer self(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return ctx.getSource().getPlayerOrException();
    }

    /**
     * Returns 1 on success and 0 on failure as the command result. The message is copied before
     * styling so the Outcome's own component is not changed; false keeps the reply from being
     * echoed to operators.
     */
    private static int answer(CommandContext<CommandSourceStack> ctx, Duels.Outcome outcome) {
        if (!outcome.ok()) {
            ctx.getSource().sendFailure(outcome.message());
            return 0;
        }
        ctx.getSource().sendSuccess(() -> outcome.message().copy().withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    /**
     * When the DUELS game rule is off, a note is sent first, but the board is still printed
     * afterwards since there is no return.
     */
    private static int top(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        MinecraftServer server = source.getServer();
        if (!fr.jallanor.slrdungeons.config.SlrGameRules.enabled(
                server.overworld(), fr.jallanor.slrdungeons.config.SlrGameRules.DUELS, true)) {
            source.sendSuccess(() -> Component.translatable("message.slrdungeons.duel.top.off")
                    .withStyle(ChatFormatting.GRAY), false);
        }
        DuelRatings data = DuelRatings.get(server);
        // Asking for Integer.MAX_VALUE entries means no cut is made here; every rated hunter is
        // handed to printRows.
        List<DuelRatings.Entry> ranked = data.top(Integer.MAX_VALUE);
        // Row carries only id, name and rating, so the wins, losses and draws are looked up here
        // by hunter UUID when each row is formatted.
        Map<UUID, DuelRatings.Entry> detail = new HashMap<>();
        for (DuelRatings.Entry entry : ranked) {
            detail.put(entry.hunter(), entry);
        }
        Leaderboards.printRows(source,
                Component.translatable("message.slrdungeons.duel.top.board"),
                ranked.stream().map(e -> new Leaderboards.Row(e.hunter(), e.name(), e.rating())).toList(),
                row -> {
                    DuelRatings.Entry entry = detail.get(row.hunter());
                    // A row with no matching entry shows 0 wins, losses and draws.
                    return Component.translatable("message.slrdungeons.duel.top.value",
                            row.value(), entry == null ? 0 : entry.wins(),
                            entry == null ? 0 : entry.losses(), entry == null ? 0 : entry.draws());
                });
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> ctx) {
        for (Component line : Duels.describe(ctx.getSource().getServer())) {
            ctx.getSource().sendSuccess(() -> line, false);
        }
        return 1;
    }

    /**
     * The new value is stored with the player's current profile name and marked dirty so the saved
     * data gets written. Duels.crown is then called with the updated data, and the reply is
     * broadcast to operators (true).
     */
    private static int setRating(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        int value = IntegerArgumentType.getInteger(ctx, "value");
        DuelRatings data = DuelRatings.get(ctx.getSource().getServer());
        data.set(target.getUUID(), target.getGameProfile().getName(), value);
        data.setDirty();
        Duels.crown(ctx.getSource().getServer(), data);
        ctx.getSource().sendSuccess(() -> Component.literal("" + target.getGameProfile().getName() + " now rated " + value
                + " (shown on the board once they have fought a duel)."), true);
        return 1;
    }


    /**
     * A shadow the player is already riding is returned directly, without an owner check.
     * Otherwise the closest living shadow owned by the player within the inflated box is chosen by
     * squared distance, the first found winning ties, or null when there is none. The search area
     * is a box, so corners reach past 8 blocks.
     */
    @Nullable
    private static DungeonShadowEntity mountOf(ServerPlayer player) {
        if (player.getVehicle() instanceof DungeonShadowEntity already) return already;
        DungeonShadowEntity nearest = null;
        double nd = Double.MAX_VALUE;
        for (DungeonShadowEntity s : player.serverLevel().getEntitiesOfClass(
                DungeonShadowEntity.class, player.getBoundingBox().inflate(NEAREST_SHADOW),
                x -> x.isAlive() && player.getUUID().equals(x.ownerId()))) {
            double d = s.distanceToSqr(player);
            if (d < nd) { nearest = s; nd = d; }
        }
        return nearest;
    }

    private static int mountInfo(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = self(ctx);
        DungeonShadowEntity shadow = mountOf(player);
        CommandSourceStack source = ctx.getSource();
        if (shadow == null) {
            source.sendFailure(Component.literal("No shadow of yours within " + (int) NEAREST_SHADOW + " blocks."));
            return 0;
        }
        fr.jallanor.slrdungeons.entity.shadow.ShadowGrade grade = ShadowPromotionHandler.gradeOf(shadow);
        fr.jallanor.slrdungeons.mount.ShadowMounts.Size size =
                fr.jallanor.slrdungeons.mount.ShadowMounts.size(shadow.definition());
        double walk = fr.jallanor.slrdungeons.mount.ShadowMounts.speed(grade, size);
        // The third argument is true unless the player already rides this shadow; mountRide always
        // passes true because it rejects riding earlier.
        String reason = fr.jallanor.slrdungeons.mount.ShadowMounts.refusal(player, shadow, player.getVehicle() != shadow);
        // Prints the speed and leap computed from grade and size next to the values synced on the
        // entity, so a mismatch between them shows up side by side. A null refusal reason shows as
        // "yes".
        List<String> lines = List.of(
                shadow.sourceId() + " (" + shadow.getUUID() + ")",
                "mountable: " + fr.jallanor.slrdungeons.mount.ShadowMounts.mountable(shadow.definition())
                        + ", glides: " + fr.jallanor.slrdungeons.mount.ShadowMounts.glides(shadow.definition())
                        + ", size: " + size.id() + " (width " + shadow.definition().width() + ")",
                "grade: " + grade.id() + ", speed " + fmt(walk)
                        + " (sprint " + fmt(fr.jallanor.slrdungeons.mount.ShadowMounts.sprinting(walk))
                        + "), leap " + fmt(fr.jallanor.slrdungeons.mount.ShadowMounts.leap(grade, size)),
                "synced: speed " + fmt(shadow.rideSpeed()) + ", leap " + fmt(shadow.rideLeap())
                        + ", ridden: " + shadow.isRidden(),
                "may ride: " + (reason == null ? "yes" : "no (" + reason + ")"));
        for (String line : lines) {
            source.sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    private static int mountRide(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = self(ctx);
        DungeonShadowEntity shadow = mountOf(player);
        if (shadow == null || player.getVehicle() == shadow) {
            ctx.getSource().sendFailure(Component.literal(
                    shadow == null ? "No shadow of yours within " + (int) NEAREST_SHADOW + " blocks."
                                   : "Already riding it."));
            return 0;
        }
        String reason = fr.jallanor.slrdungeons.mount.ShadowMounts.refusal(player, shadow, true);
        if (reason != null) {
            ctx.getSource().sendFailure(Component.literal("Refused: " + reason));
            return 0;
        }
        // startRiding can still refuse after refusal allowed it. The sneak flag is cleared
        // afterwards, since a sneaking passenger leaves its vehicle.
        boolean started = player.startRiding(shadow);
        player.setShiftKeyDown(false);
        // The reply is sent as a success message either way; only the returned 1 or 0 tells the
        // two apart.
        ctx.getSource().sendSuccess(() -> Component.literal(
                started ? "Riding " + shadow.sourceId() + "." : "startRiding refused it."), false);
        return started ? 1 : 0;
    }

    /**
     * Prints one row per grade: the speed for each Size in enum order, a bar, then the leap for
     * each Size, with the trailing space trimmed.
     */
    private static int mountStats(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        source.sendSuccess(() -> Component.literal(
                "grade: speed small/medium/large | leap small/medium/large")
                .withStyle(ChatFormatting.GOLD), false);
        for (fr.jallanor.slrdungeons.entity.shadow.ShadowGrade g : fr.jallanor.slrdungeons.entity.shadow.ShadowGrade.values()) {
            StringBuilder walk = new StringBuilder(g.id()).append(": ");
            for (fr.jallanor.slrdungeons.mount.ShadowMounts.Size s : fr.jallanor.slrdungeons.mount.ShadowMounts.Size.values()) {
                walk.append(fmt(fr.jallanor.slrdungeons.mount.ShadowMounts.speed(g, s))).append(' ');
            }
            walk.append("| ");
            for (fr.jallanor.slrdungeons.mount.ShadowMounts.Size s : fr.jallanor.slrdungeons.mount.ShadowMounts.Size.values()) {
                walk.append(fmt(fr.jallanor.slrdungeons.mount.ShadowMounts.leap(g, s))).append(' ');
            }
            String text = walk.toString().trim();
            source.sendSuccess(() -> Component.literal(text).withStyle(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /**
     * Three decimals with Locale.ROOT, so the decimal mark is always a dot whatever the server
     * locale; 0.25 prints as "0.250".
     */
    private static String fmt(double v) {
        return String.format(java.util.Locale.ROOT, "%.3f", v);
    }
}
