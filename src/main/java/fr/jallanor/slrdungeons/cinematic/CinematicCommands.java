/*
 * Registers the cinematic commands: a player's own on/off preference and status under
 * `cinematics`, and operator previews under `dev cinematic`. Each preview literal calls `dev` with
 * either the command source's player or a named target. `dev` checks that the target can be shown
 * a cinematic at all, then hands off by scene name to that scene's play method and reports the
 * outcome. Handlers return 1 on success and 0 on failure as the command result.
 */
package fr.jallanor.slrdungeons.cinematic;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.entity.boss.DungeonBossEntity;
import fr.jallanor.slrdungeons.progress.AscensionHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** {@code /slrdungeons cinematics} for the player, {@code /slrdungeons dev cinematic} for operators. */
@EventBusSubscriber(modid = "slrdungeons")
public final class CinematicCommands {

    private CinematicCommands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Both `dev` and `cinematic` require permission level 2, so a player below that level sees
        // neither literal.
        event.getDispatcher().register(Commands.literal("slrdungeons")
                .then(Commands.literal("cinematics")
                        .executes(CinematicCommands::state)
                        .then(Commands.literal("on").executes(ctx -> toggle(ctx, true)))
                        .then(Commands.literal("off").executes(ctx -> toggle(ctx, false))))
                // Operator-only scene previews.
                .then(Commands.literal("dev")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("cinematic")
                                .requires(source -> source.hasPermission(2))
                                .then(scene("boss"))
                                .then(scene("arise"))
                                .then(scene("awaken"))
                                .then(scene("tier"))
                                .then(scene("clear"))
                                .then(scene("gate"))
                                .then(scene("ascension")))));
    }

    /**
     * Without an argument, `getPlayerOrException` throws when the source is not a player, such as
     * the server console, so the console must name a target.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> scene(String which) {
        return Commands.literal(which)
                .executes(ctx -> dev(ctx, which, ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ctx -> dev(ctx, which, EntityArgument.getPlayer(ctx, "target"))));
    }

    /**
     * The first line always reflects the player's own preference. The world-off line is added only
     * when the level disables cinematics, so a player who wants them can still learn why none
     * play.
     */
    private static int state(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        boolean world = Cinematics.enabled(player.level());
        ctx.getSource().sendSuccess(() -> Component.translatable(Cinematics.wants(player)
                ? "message.slrdungeons.cinematics.state_on"
                : "message.slrdungeons.cinematics.state_off").withStyle(ChatFormatting.GRAY), false);
        if (!world) {
            ctx.getSource().sendSuccess(() -> Component.translatable("message.slrdungeons.cinematics.world_off")
                    .withStyle(ChatFormatting.DARK_GRAY), false);
        }
        return 1;
    }

    /**
     * Only the stored preference changes; the world setting is not checked here, and `state`
     * reports it.
     */
    private static int toggle(CommandContext<CommandSourceStack> ctx, boolean on) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Cinematics.setWanted(player, on);
        ctx.getSource().sendSuccess(() -> Component.translatable(on
                ? "message.slrdungeons.cinematics.on"
                : "message.slrdungeons.cinematics.off").withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * Plays one scene for the target player.
     *
     * <p>Refused for a player who cannot be shown a cinematic.</p>
     */
    private static int dev(CommandContext<CommandSourceStack> ctx, String which, ServerPlayer target) {
        CommandSourceStack source = ctx.getSource();

        boolean played;
        // This check runs before the switch, so no scene is attempted for a target who cannot
        // receive it, and the refusal names that player.
        if (!Cinematics.canShow(target)) {
            source.sendFailure(Component.translatable("message.slrdungeons.cinematics.dev.refused",
                    target.getDisplayName()));
            return 0;
        }

        switch (which) {
            case "boss" -> {
                // `BossArrival.devPlay` holds the boss unless its AI is already off, and never
                // adds the target to the boss's seen list, so the preview can be repeated on the
                // same boss.
                DungeonBossEntity boss = nearestBoss(target);
                if (boss == null) {
                    source.sendFailure(Component.translatable("message.slrdungeons.cinematics.dev.no_boss"));
                    return 0;
                }
                played = BossArrival.devPlay(boss, target);
            }
            case "arise" -> {
                // Around the player, in front of where they are looking.
                played = AriseScene.play(target.serverLevel(), target, around(target), 3);
            }
            case "awaken" -> {
                played = SystemScenes.awaken(target);
            }
            case "tier" -> {
                played = SystemScenes.devTier(target);
            }
            case "clear" -> {
                played = ClearScene.play(target, target.getDisplayName(), "S",
                        ChatFormatting.GOLD, "0:00");
            }
            case "gate" -> {
                // A false result from `GateEntryScene.devPlay` gets its own no-dungeon message, so
                // unlike the other cases, `played` is set true only after it succeeds.
                if (!GateEntryScene.devPlay(target)) {
                    source.sendFailure(Component.translatable("message.slrdungeons.cinematics.dev.no_dungeon"));
                    return 0;
                }
                played = true;
            }
            case "ascension" -> {
                played = AscensionScene.play(target, AscensionHandler.of(target));
            }
            // Any other name leaves `played` false, and the command returns 0 without a message.
            default -> played = false;
        }

        // With the last argument true, the success message is also broadcast to other operators.
        if (played) {
            source.sendSuccess(() -> Component.translatable("message.slrdungeons.cinematics.dev.played",
                    which, target.getDisplayName()).withStyle(ChatFormatting.GRAY), true);
            return 1;
        }
        return 0;
    }

    @Nullable
    private static DungeonBossEntity nearestBoss(ServerPlayer target) {
        ServerLevel level = target.serverLevel();
        // The search box is the target's block inflated by 64 in every direction. Among living
        // boss-tier bosses inside it, the one at the smallest squared distance wins, and the
        // method returns null when none are found.
        return level.getEntitiesOfClass(DungeonBossEntity.class,
                        new AABB(target.blockPosition()).inflate(64),
                        boss -> boss.isAlive() && boss.tier() == MobTier.BOSS)
                .stream()
                .min(Comparator.comparingDouble(boss -> boss.distanceToSqr(target)))
                .orElse(null);
    }

    /** Three spots in front of the player: one straight ahead, one to each side. */
    private static List<Vec3> around(ServerPlayer target) {
        // Zeroing the vertical component keeps the spots level. A player looking straight up or
        // down leaves a near-zero vector, so +Z is used instead to avoid normalizing zero.
        Vec3 look = target.getLookAngle().multiply(1, 0, 1);
        if (look.lengthSqr() < 1.0e-4) {
            look = new Vec3(0, 0, 1);
        }
        look = look.normalize();
        // `side` is `look` turned a quarter turn in the horizontal plane. For look (0,0,1), side
        // is (-1,0,0), giving spots at base+(0,0,3), base+(-2,0,2.5) and base+(2,0,2.5).
        Vec3 side = new Vec3(-look.z, 0, look.x);
        Vec3 base = target.position();
        List<Vec3> out = new ArrayList<>(3);
        out.add(base.add(look.scale(3)));
        out.add(base.add(look.scale(2.5)).add(side.scale(2)));
        out.add(base.add(look.scale(2.5)).add(side.scale(-2)));
        return out;
    }
}
