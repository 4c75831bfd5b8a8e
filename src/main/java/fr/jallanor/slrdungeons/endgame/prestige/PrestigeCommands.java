/*
 * Wires the player's prestige command and an operator-only dev branch to the Prestige helpers. The
 * player command goes through Prestige.request and turns its three-way result into a command
 * result. The dev commands read the same eligibility chain, call perform directly, or write the
 * count through setCount, which re-applies the attribute bonus at once.
 */
package fr.jallanor.slrdungeons.endgame.prestige;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.jallanor.slrdungeons.progress.system.SystemEvolution;
import fr.jallanor.slrdungeons.story.StoryHandler;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Prestige commands.
 *
 * <ul>
 *   <li>{@code /slrdungeons prestige} — the two-step rebirth : the first call asks (explanation +
 *       confirmation button), a second within 30s commits, through {@link Prestige#request}.</li>
 *   <li>{@code /slrdungeons dev endgame prestige check | force | set <n>} — shows the precondition
 *       chain, forces a Prestige, or sets the count. {@code force} skips every condition and the
 *       confirmation, except the {@link Prestige#MAX} cap.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class PrestigeCommands {
    private PrestigeCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Only the dev and endgame literals require permission level 2, so any player can run the
        // bare prestige command; getPlayerOrException rejects sources that are not players.
        event.getDispatcher().register(
                Commands.literal("slrdungeons")
                        .then(Commands.literal("prestige")
                                .executes(PrestigeCommands::prestige))
                        .then(Commands.literal("dev")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("endgame")
                                        .requires(source -> source.hasPermission(2))
                                        .then(Commands.literal("prestige")
                                                .then(Commands.literal("check")
                                                        .executes(PrestigeCommands::check))
                                                .then(Commands.literal("force")
                                                        .executes(PrestigeCommands::force))
                                                .then(Commands.literal("set")
                                                        .then(Commands.argument("count",
                                                                        IntegerArgumentType.integer(0, Prestige.MAX))
                                                                .executes(PrestigeCommands::set)))))));
    }

    private static int prestige(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // request returns 0 when refused, 1 when asking and 2 when performed, so both the first
        // and the confirming call count as success.
        return Prestige.request(ctx.getSource().getPlayerOrException()) > 0 ? 1 : 0;
    }

    private static int check(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Prestige.Refusal refusal = Prestige.check(player);
        // The arguments must match the translation's slot order: count, MAX, campaign finished,
        // current tier ordinal, needed tier ordinal and refusal name. The false flag keeps the
        // reply from being broadcast to other operators.
        ctx.getSource().sendSuccess(() -> Component.translatable("message.slrdungeons.prestige.dev.check",
                Prestige.count(player), Prestige.MAX,
                StoryHandler.finished(player),
                SystemEvolution.tier(player).ordinal(), Prestige.tierNeeded(player.level()),
                refusal.name()), false);
        return 1;
    }

    private static int force(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (Prestige.count(player) >= Prestige.MAX) {
            // The MAXED key is shared with request, which fills three slots with the quest count,
            // a tier name and MAX; 0 and an empty string fill the first two so MAX stays in the
            // third.
            ctx.getSource().sendFailure(Component.translatable(Prestige.Refusal.MAXED.key(),
                    0, "", Prestige.MAX));
            return 0;
        }
        // Checking the cap first gives a failure reply instead of running perform's resets when
        // the count would stay at MAX.
        Prestige.perform(player);
        return 1;
    }

    private static int set(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // Brigadier's integer(0, MAX) bound rejects out-of-range values before this runs, and
        // setCount clamps again.
        int count = IntegerArgumentType.getInteger(ctx, "count");
        Prestige.setCount(player, count);
        ctx.getSource().sendSuccess(() -> Component.translatable("message.slrdungeons.prestige.dev.set", count), false);
        return 1;
    }
}
