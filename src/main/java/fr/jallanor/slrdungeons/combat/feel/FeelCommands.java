/*
 * Registers an operator-only branch under the "slrdungeons" command that lets a player trigger
 * combat-feel actions on themselves: a dodge roll, a parry, a main-hand swing, a HUD move flash,
 * and posture changes or a deathblow on the creature they are looking at. Each handler first
 * resolves the command source to a ServerPlayer, calls into DodgeRoll, Parry, FeelNetwork or
 * Posture, and reports the outcome as a translatable message. A handler returns 1 when the action
 * took effect and 0 otherwise, so command chains can tell a refused move from a performed one.
 */
package fr.jallanor.slrdungeons.combat.feel;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.jallanor.slrdungeons.command.DevCommands;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.network.FeelNetwork;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * <b>Dev commands for the combat feel</b> — trigger the moves on yourself and
 * set a mob's posture by hand.
 *
 * <pre>
 * /slrdungeons dev dodge [&lt;x&gt; &lt;z&gt;]     roll now (no input = roll backwards from your look)
 * /slrdungeons dev parry                   request a parry
 * /slrdungeons dev swing                   swing the main hand
 * /slrdungeons dev move &lt;guard|deflect|arise|deathblow&gt;  flash a HUD move
 * /slrdungeons dev posture &lt;points&gt;      set the posture of the creature you face
 * /slrdungeons dev deathblow               strike the broken mob you face
 * </pre>
 *
 * Gated by permission level 2.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class FeelCommands {

    private FeelCommands() {
    }

    /**
     * Brigadier merges literals that share a name, so this tree joins any other registration of
     * "slrdungeons". The permission check sits on "dev", so every subcommand below inherits it.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The bare "dodge" passes (0, 0), which DodgeRoll.direction treats as no input and so
        // rolls away from the look. With arguments, x becomes strafe and z becomes forward; both
        // are bounded to -1..1 and normalised later, so "1 1" rolls along (0.707, 0, 0.707).
        event.getDispatcher().register(Commands.literal("slrdungeons")
                .then(Commands.literal("dev")
                        .requires(cs -> cs.hasPermission(2))
                        .then(Commands.literal("dodge")
                                .executes(ctx -> dodge(ctx, 0f, 0f))
                                .then(Commands.argument("x", FloatArgumentType.floatArg(-1f, 1f))
                                .then(Commands.argument("z", FloatArgumentType.floatArg(-1f, 1f))
                                .executes(ctx -> dodge(ctx,
                                        FloatArgumentType.getFloat(ctx, "x"),
                                        FloatArgumentType.getFloat(ctx, "z"))))))
                        .then(Commands.literal("parry")
                                .executes(FeelCommands::parry))
                        .then(Commands.literal("swing")
                                .executes(FeelCommands::swing))
                        .then(Commands.literal("move")
                                .then(Commands.literal("guard")
                                .executes(ctx -> move(ctx, "guard", FeelNetwork.MOVE_GUARD)))
                                .then(Commands.literal("deflect")
                                .executes(ctx -> move(ctx, "deflect", FeelNetwork.MOVE_DEFLECT)))
                                .then(Commands.literal("arise")
                                .executes(ctx -> move(ctx, "arise", FeelNetwork.MOVE_ARISE)))
                                .then(Commands.literal("deathblow")
                                .executes(ctx -> move(ctx, "deathblow", FeelNetwork.MOVE_DEATHBLOW))))
                        .then(Commands.literal("posture")
                                .then(Commands.argument("points", FloatArgumentType.floatArg(0f, 100f))
                                .executes(ctx -> posture(ctx, FloatArgumentType.getFloat(ctx, "points")))))
                        .then(Commands.literal("deathblow")
                                .executes(FeelCommands::deathblow))));
    }

    private static int dodge(CommandContext<CommandSourceStack> ctx, float strafe, float forward)
            throws CommandSyntaxException {
        // Throws CommandSyntaxException when the source is not a player, such as the console, and
        // Brigadier reports that as a command error.
        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
        // This goes through the same rule, cooldown and ground checks as the key press, so it can
        // still refuse. The enum name is lowercased into the message argument, so COOLDOWN is
        // shown as "cooldown".
        DodgeRoll.Result result = DodgeRoll.request(hunter, strafe, forward);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "message.slrdungeons.dev.feel.dodge", result.name().toLowerCase(Locale.ROOT)), false);
        // Only ROLLED counts as success; RULE_OFF, COOLDOWN and NOT_NOW all return 0.
        return result == DodgeRoll.Result.ROLLED ? 1 : 0;
    }

    private static int parry(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
        Parry.Result result = Parry.request(hunter);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "message.slrdungeons.dev.feel.parry", result.name().toLowerCase(Locale.ROOT)), false);
        // RAISED is the only parry outcome counted as success.
        return result == Parry.Result.RAISED ? 1 : 0;
    }

    private static int swing(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
        // Swing the main hand, shown to the player as well as to others.
        hunter.swing(InteractionHand.MAIN_HAND, true);
        ctx.getSource().sendSuccess(() -> Component.translatable("message.slrdungeons.dev.feel.swing"), false);
        return 1;
    }

    private static int move(CommandContext<CommandSourceStack> ctx, String name, byte id)
            throws CommandSyntaxException {
        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
        // Sends the move id only to the caller's client, so only their HUD shows the flash.
        FeelNetwork.sendMove(hunter, id);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "message.slrdungeons.dev.feel.move", name), false);
        return 1;
    }

    private static int posture(CommandContext<CommandSourceStack> ctx, float points)
            throws CommandSyntaxException {
        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
        // A missing target and a target without posture are reported separately, each returning 0.
        DungeonMobEntity creature = DevCommands.lookedAtCreature(hunter).orElse(null);
        if (creature == null) {
            ctx.getSource().sendFailure(Component.translatable("commands.slrdungeons.no_target"));
            return 0;
        }
        if (!Posture.has(creature)) {
            ctx.getSource().sendFailure(Component.translatable(
                    "message.slrdungeons.dev.feel.posture_none", creature.getName()));
            return 0;
        }
        // A full bar tries to break the posture outright.
        if (points >= 100f) {
            // The argument tops out at 100, so this branch runs only for a full bar. breakPosture
            // reports whether the break happened, which picks between the "broken" and "held"
            // messages.
            boolean broke = Posture.breakPosture(creature, hunter);
            ctx.getSource().sendSuccess(() -> Component.translatable(broke
                            ? "message.slrdungeons.dev.feel.posture_broken"
                            : "message.slrdungeons.dev.feel.posture_held",
                    creature.getName()), false);
            return broke ? 1 : 0;
        }
        // Set the bar, held for 60 ticks.
        creature.setPosture(points, creature.tickCount + 60);
        // The message rounds the value for display, so 42.6 is shown as 43 while the stored
        // posture keeps the fraction.
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "message.slrdungeons.dev.feel.posture", creature.getName(), Math.round(points)), false);
        return 1;
    }

    private static int deathblow(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer hunter = ctx.getSource().getPlayerOrException();
        DungeonMobEntity creature = DevCommands.lookedAtCreature(hunter).orElse(null);
        if (creature == null) {
            ctx.getSource().sendFailure(Component.translatable("commands.slrdungeons.no_target"));
            return 0;
        }
        // The deathblow path is refused unless the creature's posture is already broken.
        if (!creature.postureBroken()) {
            ctx.getSource().sendFailure(Component.translatable(
                    "message.slrdungeons.dev.feel.not_broken", creature.getName()));
            return 0;
        }
        // Run the swing hook, then one strike; report the health actually lost.
        float before = creature.getHealth();
        Posture.onSwing(hunter, creature);
        creature.hurt(hunter.damageSources().playerAttack(hunter), 1f);
        // The result is the health actually lost, not the nominal 1 damage. Because "before" is
        // read ahead of onSwing, anything the swing hook removes counts too. Health is floored at
        // zero, so a creature at 30 health that dies reports 30.
        float dealt = before - Math.max(0f, creature.getHealth());
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "message.slrdungeons.dev.feel.deathblow", creature.getName(), Math.round(dealt)), false);
        return 1;
    }
}
