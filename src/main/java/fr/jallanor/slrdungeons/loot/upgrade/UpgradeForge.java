package fr.jallanor.slrdungeons.loot.upgrade;

import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.network.UpgradeNetwork;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * The anvil: what a forge session is allowed to know, and what it settles.
 *
 * Everything here decides from server state. The client may ask; it is never
 * allowed to judge, so {@link #confirm} re-reads the item, the cost and the roll
 * before it touches a quantity.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class UpgradeForge {

	/** Persisted key of the per-level failure counters, as an int[11]. */
	public static final String PITY_KEY = "slrdungeons_upgrade_pity";

	/** The title granted on reaching +10. */
	public static final String MASTER_SMITH = "master_smith";

	/** Horizontal radius searched for an anvil when forging by command. */
	private static final int COMMAND_REACH = 4;

	public enum Outcome {
		SUCCESS,
		/** Materials spent, level held. */
		FAILED,
		/** Materials spent, level lowered. */
		FAILED_DROPPED,
		/** Refused before anything left an inventory. */
		REFUSED
	}

	/** What {@code confirm} reports back, already resolved to a wire reason. */
	public record Result(Outcome outcome, int from, int to, int chance, String reason) {

		static Result refused(final String reason, final int level) {
			return new Result(Outcome.REFUSED, level, level, 0, "message.slrdungeons.upgrade.refused." + reason);
		}
	}

	/** The anvil a session was opened at, and the hand the blade or relic sits in. */
	private record Session(ResourceKey<Level> dimension, BlockPos anvil, InteractionHand hand) {
	}

	/**
	 * One session per player. Opening again replaces the previous anvil and hand.
	 */
	private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

	/** The game time of each player's last roll, for the cooldown. */
	private static final Map<UUID, Long> LAST_ATTEMPT = new ConcurrentHashMap<>();

	private UpgradeForge() {
	}

	/** Shift-right-click a gate relic or the blade onto an anvil to forge it. */
	@SubscribeEvent
	public static void onRightClickBlock(final PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getEntity() instanceof final ServerPlayer player)) {
			return;
		}
		if (!(event.getLevel() instanceof final ServerLevel level)) {
			return;
		}
		if (!player.isShiftKeyDown() || player.isSpectator()) {
			return;
		}

		final ItemStack held = player.getItemInHand(event.getHand());
		if (!ItemUpgrades.upgradable(held)) {
			return;
		}
		if (!level.getBlockState(event.getPos()).is(BlockTags.ANVIL)) {
			return;
		}
		if (!SlrGameRules.enabled(level, SlrGameRules.ITEM_UPGRADES, true)) {
			return;
		}

		// Cancelled so the vanilla anvil screen does not open as well.
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
		open(player, event.getHand(), event.getPos());
	}

	/**
	 * Opens a session at a known anvil. Shared by the interact event and the
	 * command.
	 *
	 * @return null on success, or the translation key of the refusal.
	 */
	@Nullable
	public static String open(final ServerPlayer player, final InteractionHand hand, final BlockPos anvil) {
		if (!SlrGameRules.enabled(player.level(), SlrGameRules.ITEM_UPGRADES, true)) {
			return "message.slrdungeons.upgrade.refused.disabled";
		}
		final ItemStack stack = player.getItemInHand(hand);
		if (!ItemUpgrades.upgradable(stack)) {
			return "message.slrdungeons.upgrade.refused.no_item";
		}
		if (!UpgradeNetwork.canForge(player)) {
			player.sendSystemMessage(Component.translatable("message.slrdungeons.upgrade.no_client")
					.withStyle(ChatFormatting.RED));
			return "message.slrdungeons.upgrade.no_client";
		}

		// Stored immutable because the position may be a mutable instance, as betweenClosed
		// yields.
		SESSIONS.put(player.getUUID(), new Session(player.level().dimension(), anvil.immutable(), hand));
		UpgradeNetwork.sendOffer(player, hand, pity(player), failureOn(player));
		return null;
	}

	/** The nearest anvil around the player that is within interaction reach, or null. */
	@Nullable
	public static BlockPos anvilInReach(final ServerPlayer player) {
		final BlockPos feet = player.blockPosition();
		BlockPos best = null;
		double bestDistance = Double.MAX_VALUE;
		// Scans a 9x6x9 box from two below the feet to three above. The nearest anvil by squared
		// distance to its centre wins, and on a tie the first one scanned.
		for (final BlockPos pos : BlockPos.betweenClosed(feet.offset(-COMMAND_REACH, -2, -COMMAND_REACH),
				feet.offset(COMMAND_REACH, 3, COMMAND_REACH))) {
			if (!player.level().getBlockState(pos).is(BlockTags.ANVIL)) {
				continue;
			}
			if (!player.canInteractWithBlock(pos, 1.0)) {
				continue;
			}
			final double distance = pos.distToCenterSqr(player.position());
			if (distance < bestDistance) {
				bestDistance = distance;
				best = pos.immutable();
			}
		}
		return best;
	}

	/**
	 * The client answered. Checks and rolls on the server, and always sends one
	 * result back.
	 *
	 * @param expectedLevel the level the player believed the item held
	 * @param itemId        the item the player believed was in hand
	 */
	public static void confirm(final ServerPlayer player, final int handOrdinal, final int expectedLevel,
							   final String itemId) {
		final Result result = confirmChecked(player, handOrdinal, expectedLevel, itemId);
		// A refusal is sent back too. Pity is read after the attempt, so the client sees the
		// updated counters.
		UpgradeNetwork.sendResult(player, result, pity(player), failureOn(player));
	}

	private static Result confirmChecked(final ServerPlayer player, final int handOrdinal, final int expectedLevel,
										 final String itemId) {
		// The ordinal comes from the client and is checked before it indexes values(), which would
		// throw on anything but 0 or 1.
		if (handOrdinal < 0 || handOrdinal > 1) {
			return Result.refused("no_item", 0);
		}
		final InteractionHand hand = InteractionHand.values()[handOrdinal];
		final int current = ItemUpgrades.level(player.getItemInHand(hand));

		// No open session is a closed grid: a confirm that outlived its anvil, a
		// second window, or a forged packet all die here with nothing spent.
		final Session session = SESSIONS.get(player.getUUID());
		if (session == null
				|| session.hand() != hand
				|| session.dimension() != player.level().dimension()
				|| !player.level().getBlockState(session.anvil()).is(BlockTags.ANVIL)
				|| !player.canInteractWithBlock(session.anvil(), 1.0)) {
			// A session that fails these checks is dropped, so every later confirm is refused
			// until the player opens the forge again.
			SESSIONS.remove(player.getUUID());
			return Result.refused("anvil", current);
		}

		// A 24-tick cooldown on the server clock; a last attempt in the future does
		// not block.
		final long now = player.serverLevel().getGameTime();
		final Long last = LAST_ATTEMPT.get(player.getUUID());
		// With a last attempt at tick 100, tick 123 is refused as busy and tick 124 may roll. A
		// negative difference falls through.
		if (last != null && now - last >= 0L && now - last < 24L) {
			return Result.refused("busy", current);
		}

		// The roll is 0..99 and is judged against the chance by UpgradeRules.succeeds.
		final Result result = attempt(player, hand, expectedLevel, itemId,
				player.getRandom().nextInt(100));
		// Only a refusal leaves the cooldown untouched.
		if (result.outcome() != Outcome.REFUSED) {
			LAST_ATTEMPT.put(player.getUUID(), now);
		}
		return result;
	}

	/**
	 * One server-side attempt: verify, roll, settle. The only place the current
	 * level moves.
	 */
	public static Result attempt(final ServerPlayer player, final InteractionHand hand, final int expectedLevel,
								 @Nullable final String itemId, final int roll) {
		final ItemStack stack = player.getItemInHand(hand);
		final int current = ItemUpgrades.level(stack);

		if (!SlrGameRules.enabled(player.level(), SlrGameRules.ITEM_UPGRADES, true)) {
			return Result.refused("disabled", current);
		}
		// Must be exactly one item, so a single attempt never upgrades a whole stack.
		if (!ItemUpgrades.upgradable(stack) || stack.getCount() != 1) {
			return Result.refused("no_item", current);
		}
		// A negative expectedLevel skips the level check, and a null itemId skips the item check.
		// && binds tighter than ||, so each pair is tested on its own.
		if (expectedLevel >= 0 && expectedLevel != current
				|| itemId != null && !itemId.equals(
				BuiltInRegistries.ITEM.getKey(stack.getItem()).toString())) {
			return Result.refused("changed", current);
		}
		if (current >= 10) {
			return Result.refused("max", current);
		}

		final int target = current + 1;
		final UpgradeRules.Cost cost = UpgradeRules.cost(target);
		// A target level without a cost is refused as missing materials.
		if (cost == null || !ItemUpgrades.canPay(player, cost)) {
			return Result.refused("missing", current);
		}

		final int[] pity = pity(player);
		// The chance is computed before paying, from the pity counter as it stood before this
		// attempt.
		final int chance = UpgradeRules.chance(target, pity[target], failureOn(player));

		// From here on the materials are spent. Every later path returns a non-refused result, so
		// the cooldown always starts.
		ItemUpgrades.pay(player, cost);

		final String itemKey = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
		if (UpgradeRules.succeeds(chance, roll)) {
			ItemUpgrades.setLevel(stack, target);
			pity[target] = 0;
			storePity(player, pity);
			announce(player, stack, target);
			sound(player, true);
			QuestSignals.emit(player, "item_upgraded", itemKey + ":" + target);
			return new Result(Outcome.SUCCESS, current, target, chance, "");
		}

		// levelAfterFailure may return the current level. Comparing the two tells a held level
		// from a dropped one.
		final int after = UpgradeRules.levelAfterFailure(current);
		ItemUpgrades.setLevel(stack, after);
		// Each failure at a target adds one, capped at 99. Only a success at that same target
		// clears it.
		pity[target] = Math.min(pity[target] + 1, 99);
		storePity(player, pity);
		sound(player, false);
		if (after < current) {
			player.sendSystemMessage(SystemAuthority.say(player,
					Component.translatable("message.slrdungeons.upgrade.failed_dropped", stack.getHoverName()),
					ChatFormatting.RED));
			QuestSignals.emit(player, "item_upgraded", itemKey + ":failed");
			return new Result(Outcome.FAILED_DROPPED, current, after, chance, "");
		}
		player.sendSystemMessage(SystemAuthority.say(player,
				Component.translatable("message.slrdungeons.upgrade.failed", stack.getHoverName()),
				ChatFormatting.RED));
		QuestSignals.emit(player, "item_upgraded", itemKey + ":failed");
		return new Result(Outcome.FAILED, current, after, chance, "");
	}

	/**
	 * Tells the player of a success. Reaching +10 is also broadcast to the server
	 * and grants the master smith title.
	 */
	private static void announce(final ServerPlayer player, final ItemStack stack, final int level) {
		player.sendSystemMessage(SystemAuthority.say(player,
				Component.translatable("message.slrdungeons.upgrade.success", stack.getHoverName()),
				ChatFormatting.AQUA));
		if (level < 10) {
			return;
		}
		if (player.getServer() != null) {
			player.getServer().getPlayerList().broadcastSystemMessage(
					Component.translatable("message.slrdungeons.upgrade.broadcast", player.getDisplayName(),
							stack.getHoverName()).withStyle(ChatFormatting.GOLD), false);
		}
		HunterTitles.grant(player, MASTER_SMITH);
	}

	/** The sound of a result, higher pitched on success. */
	private static void sound(final ServerPlayer player, final boolean success) {
		final ServerLevel level = player.serverLevel();
		if (success) {
			level.playSound(null, player.getX(), player.getY(), player.getZ(),
					ModSounds.FX_CLANG.get(), SoundSource.PLAYERS, 0.8F, 1.2F);
		} else {
			level.playSound(null, player.getX(), player.getY(), player.getZ(),
					ModSounds.FX_CLANG.get(), SoundSource.PLAYERS, 0.8F, 0.82F);
		}
	}

	// ---------------------------------------------------------------------
	// The pity counters, one per target level, kept under PlayerPersisted.
	// ---------------------------------------------------------------------

	public static int[] pity(final Player player) {
		// Always 11 counters indexed by target level. attempt only uses 1..10. A shorter stored
		// array is padded with zeros, a longer one truncated, and negatives are raised to 0.
		final int[] out = new int[11];
		// getCompound hands back an empty detached tag when the key is absent, and getIntArray an
		// empty array, so a player with no history reads as all zeros.
		final CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
		final int[] stored = persisted.getIntArray(PITY_KEY);
		System.arraycopy(stored, 0, out, 0, Math.min(stored.length, out.length));
		for (int i = 0; i < out.length; i++) {
			out[i] = Math.max(0, out[i]);
		}
		return out;
	}

	private static void storePity(final Player player, final int[] pity) {
		final CompoundTag root = player.getPersistentData();
		// The compound is stored first because the tag getCompound returns for a missing key is
		// detached, and writes into it would be lost.
		if (!root.contains("PlayerPersisted")) {
			root.put("PlayerPersisted", new CompoundTag());
		}
		root.getCompound("PlayerPersisted").putIntArray(PITY_KEY, pity);
	}

	public static void resetPity(final Player player) {
		storePity(player, new int[11]);
	}

	public static boolean failureOn(final Player player) {
		return SlrGameRules.enabled(player.level(), SlrGameRules.UPGRADE_FAILURE, true);
	}

	// ---------------------------------------------------------------------
	// Hygiene
	// ---------------------------------------------------------------------

	@SubscribeEvent
	public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
		// Logging out forgets the session and the cooldown, so a rejoin starts both afresh.
		SESSIONS.remove(event.getEntity().getUUID());
		LAST_ATTEMPT.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void onServerStopping(final ServerStoppingEvent event) {
		// The maps are static and outlive one server in the same process, so they are emptied on
		// stop.
		SESSIONS.clear();
		LAST_ATTEMPT.clear();
	}
}
