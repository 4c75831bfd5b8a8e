/*
 * Registers the /slrdungeons command tree when commands are registered: a "powers" branch that
 * prints each power's state to the calling player, and a gamemaster-only "dev" branch that holds
 * one "power" subcommand per ShadowPower. The dev path calls each power's entry point with free
 * set to true, while the listing reads holds and cooldownLeft from PowerState.
 */
package fr.jallanor.slrdungeons.power;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.jallanor.slrdungeons.exam.ArenaSupport;
import fr.jallanor.slrdungeons.progress.SystemAuthority;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Exposes the Monarch's power surface: /slrdungeons powers, plus the developer switch.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class PowerCommands {

	private PowerCommands() {}

	@SubscribeEvent
	public static void onRegisterCommands(RegisterCommandsEvent event) {
		event.getDispatcher().register(
			Commands.literal("slrdungeons")
				.then(Commands.literal("powers")
					.executes(PowerCommands::list))
				.then(Commands.literal("dev")
					// Developer switch: fires a power past its seals and cooldown.
					.requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
					.then(devPowers())));
	}

	/**
	 * Builds one literal per enum constant from its id, so each new power gets a subcommand here,
	 * but it only fires something if devUse's switch also has a case for it.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> devPowers() {
		var node = Commands.literal("power")
			.requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS));
		for (ShadowPower power : ShadowPower.values()) {
			node = node.then(Commands.literal(power.id())
				.executes(ctx -> devUse(ctx, power)));
		}
		return node;
	}

	private static int devUse(CommandContext<CommandSourceStack> ctx, ShadowPower power)
		throws CommandSyntaxException {
		// A source that is not a player, such as the console, makes this throw
		// CommandSyntaxException, so the command fails before any power runs.
		ServerPlayer hunter = ctx.getSource().getPlayerOrException();
		switch (power) {
			case EXCHANGE -> ShadowExchange.use(hunter, true);
			case GRASP -> SovereignGrasp.press(hunter, true);
			case STEALTH -> ShadowStealth.use(hunter, true);
		}
		// The true flag also broadcasts the feedback to other operators.
		ctx.getSource().sendSuccess(
			() -> Component.translatable("message.slrdungeons.dev.power.used",
				Component.translatable(power.nameKey())), true);
		return 1;
	}

	// ============================================================================
	// /slrdungeons powers — the grimoire: every power with its state.
	// ============================================================================

	private static int list(CommandContext<CommandSourceStack> ctx)
		throws CommandSyntaxException {
		ServerPlayer hunter = ctx.getSource().getPlayerOrException();
		hunter.sendSystemMessage(SystemAuthority.say(hunter,
			Component.translatable("message.slrdungeons.power.list.header"),
			ChatFormatting.LIGHT_PURPLE));
		for (ShadowPower power : ShadowPower.values()) {
			boolean held = PowerState.holds(hunter, power);
			// Cooldown is read only for held powers, so an unheld power shows as locked even if it
			// has a bookmark left.
			int resting = held ? PowerState.cooldownLeft(hunter, power) : 0;
			// Locked takes precedence, then resting, then ready.
			Component state = !held
				? Component.translatable("message.slrdungeons.power.list.locked")
					.withStyle(ChatFormatting.DARK_GRAY)
				: resting > 0
					? Component.translatable("message.slrdungeons.power.list.resting",
							ArenaSupport.clock(resting / 20L))
						.withStyle(ChatFormatting.GRAY)
					: Component.translatable("message.slrdungeons.power.list.ready")
						.withStyle(ChatFormatting.AQUA);
			hunter.sendSystemMessage(Component.translatable("message.slrdungeons.power.list.line",
				Component.translatable(power.nameKey()).withStyle(ChatFormatting.WHITE), state));
			hunter.sendSystemMessage(
				Component.translatable(power.descriptionKey()).withStyle(ChatFormatting.GRAY));
			// Only a locked power gets the extra line naming where it is earned.
			if (!held) {
				hunter.sendSystemMessage(Component.translatable(
					"message.slrdungeons.power.list.needs",
					Component.translatable(power.requirementKey())).withStyle(ChatFormatting.DARK_GRAY));
			}
		}
		return 1;
	}
}
