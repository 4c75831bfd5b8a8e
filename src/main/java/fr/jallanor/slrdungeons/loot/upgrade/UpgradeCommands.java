/*
 * Registers the /slrdungeons command tree when the server collects commands. The forge branch
 * needs an upgradable item in either hand and an anvil the player can reach, then hands off to
 * UpgradeForge.open, which starts the forge session. The dev upgrade branch, gated behind
 * permission level 2, either writes a level onto the held item or clears the caller's pity
 * counters. Each handler returns 1 on success, or 0 after sending a translated refusal.
 */
package fr.jallanor.slrdungeons.loot.upgrade;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Upgrade commands.
 *
 * {@code /slrdungeons forge} opens the forge at an anvil in reach;
 * {@code /slrdungeons dev ...} are operator tools.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class UpgradeCommands {

	private UpgradeCommands() {
	}

	@SubscribeEvent
	public static void onRegisterCommands(final RegisterCommandsEvent event) {
		// Brigadier rejects a level outside 0..10 while parsing, so set only ever receives a value
		// in that range.
		event.getDispatcher().register(Commands.literal("slrdungeons")
				.then(Commands.literal("forge").executes(UpgradeCommands::forge))
				.then(Commands.literal("dev")
						.requires(source -> source.hasPermission(2))
						.then(Commands.literal("upgrade")
								.requires(source -> source.hasPermission(2))
								.then(Commands.argument("level", IntegerArgumentType.integer(0, 10))
										.executes(ctx -> set(ctx, IntegerArgumentType.getInteger(ctx, "level"))))
								.then(Commands.literal("pity")
										.then(Commands.literal("reset")
												.executes(UpgradeCommands::resetPity))))));
	}

	/** The hand carrying an upgradable item, main hand first. */
	@Nullable
	private static InteractionHand upgradableHand(final ServerPlayer player) {
		// The main hand is checked first, so when both hands hold upgradable items the main-hand
		// item is used.
		if (ItemUpgrades.upgradable(player.getMainHandItem())) {
			return InteractionHand.MAIN_HAND;
		}
		if (ItemUpgrades.upgradable(player.getOffhandItem())) {
			return InteractionHand.OFF_HAND;
		}
		return null;
	}

	private static int forge(final CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		// Throws a CommandSyntaxException when the command is not run by a player, such as from
		// the console.
		final ServerPlayer player = ctx.getSource().getPlayerOrException();
		final InteractionHand hand = upgradableHand(player);
		if (hand == null) {
			ctx.getSource().sendFailure(Component.translatable("message.slrdungeons.upgrade.refused.no_item"));
			return 0;
		}

		// The hand is checked before the anvil, so a player with no item gets no_item even when no
		// anvil is near.
		final BlockPos anvil = UpgradeForge.anvilInReach(player);
		if (anvil == null) {
			ctx.getSource().sendFailure(Component.translatable("message.slrdungeons.upgrade.refused.anvil"));
			return 0;
		}

		// Returns null on success or a refusal translation key; for the no_client refusal, open
		// has already messaged the player.
		final String problem = UpgradeForge.open(player, hand, anvil);
		if (problem != null) {
			ctx.getSource().sendFailure(Component.translatable(problem));
			return 0;
		}
		return 1;
	}

	private static int set(final CommandContext<CommandSourceStack> ctx, final int level)
			throws CommandSyntaxException {
		final ServerPlayer player = ctx.getSource().getPlayerOrException();
		final InteractionHand hand = upgradableHand(player);
		if (hand == null) {
			ctx.getSource().sendFailure(Component.translatable("message.slrdungeons.upgrade.refused.no_item"));
			return 0;
		}
		final ItemStack stack = player.getItemInHand(hand);
		// The level is written directly, with no cost, roll, pity or cooldown. The reply reads the
		// level back from the stack, so it shows what was actually stored.
		ItemUpgrades.setLevel(stack, level);
		ctx.getSource().sendSuccess(() -> Component.literal("[dev] ")
				.append(stack.getHoverName()).append(" -> +" + ItemUpgrades.level(stack))
				.withStyle(ChatFormatting.AQUA), false);
		return 1;
	}

	private static int resetPity(final CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		// Overwrites the caller's counters with eleven zeros, one for each target level.
		UpgradeForge.resetPity(ctx.getSource().getPlayerOrException());
		ctx.getSource().sendSuccess(() -> Component.literal("[dev] upgrade pity reset")
				.withStyle(ChatFormatting.AQUA), false);
		return 1;
	}
}
