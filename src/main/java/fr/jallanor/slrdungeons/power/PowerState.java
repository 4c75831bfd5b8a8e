package fr.jallanor.slrdungeons.power;

import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.network.PowerNetwork;
import fr.jallanor.slrdungeons.progress.MonarchIdentity;
import fr.jallanor.slrdungeons.util.SlrPoll;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Per-Monarch power bookkeeping — cooldowns and input flow — plus the HUD refresh.
 *
 * <p>This class answers "can this Monarch use this power right now?"; the
 * context-specific reasons to say no live in {@link PowerRules}.</p>
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class PowerState {

	/**
	 * Input flow control: more than this many activations inside one second is not human — it
	 * is a scripted client. Far above any honest key-mash; far below a spam loop.
	 */
	private static final int INPUTS_PER_SECOND = 10;

	/** Cooldown per power, in ticks. */
	private static final int[] COOLDOWN = { 8 * 20, 20 * 20, 30 * 20 };
	/** The state/threshold poll — once a second, never per tick. */
	private static final int POLL = 20;

	private static final class State {
		/**
		 * An untouched slot of 0 reads as ready, because cooldownLeft treats any deadline not
		 * after now as no cooldown.
		 */
		private final long[] readyAt = new long[ShadowPower.values().length];
		private int inputs;
		/**
		 * MIN_VALUE matches no real second, so the first press always resets the counter.
		 */
		private long inputSecond = Long.MIN_VALUE;
		/** Last pushed availability mask — -1 forces the first push. */
		private int lockedSent = -1;
	}

	private static final Map<UUID, State> STATES = new HashMap<>();

	private PowerState() {}

	private static State state(ServerPlayer player) {
		return STATES.computeIfAbsent(player.getUUID(), id -> new State());
	}

	/** Whether the Monarch currently commands this power (gamerule-gated, tier-gated). */
	public static boolean holds(ServerPlayer player, ShadowPower power) {
		if (player == null) {
			return false;
		}
		// The Monarch powers as a whole can be switched off per world.
		if (!SlrGameRules.enabled(player.level(), SlrGameRules.SHADOW_POWERS, true)) {
			return false;
		}
		MonarchIdentity.Tier tier = MonarchIdentity.tier(player);
		return switch (power) {
			// EXCHANGE follows commandsTheLegion alone, not the tier.
			case EXCHANGE -> MonarchIdentity.commandsTheLegion(player);
			case GRASP -> tier == MonarchIdentity.Tier.MONARCH
				|| tier == MonarchIdentity.Tier.COMPLETE;
			case STEALTH -> tier == MonarchIdentity.Tier.COMPLETE;
		};
	}

	/** Cooldown duration for a power, in ticks. */
	public static int cooldownTicks(ShadowPower power) {
		// Indexed by ordinal: EXCHANGE 160 ticks (8 s), GRASP 400 (20 s), STEALTH 600 (30 s).
		// COOLDOWN needs one entry per constant, in enum order.
		return COOLDOWN[power.ordinal()];
	}

	/** Ticks left before the Monarch may fire this power again (0 = ready). */
	public static int cooldownLeft(ServerPlayer player, ShadowPower power) {
		State state = STATES.get(player.getUUID());
		if (state == null) {
			return 0;
		}
		// For example, GRASP spent at time 1000 is ready at 1400, so at 1100 left is 300. If time
		// is set back to 500, left is 900, which is over 400, so it reads as 0.
		long left = state.readyAt[power.ordinal()] - player.level().getGameTime();
		// A bookmark further than the maximum cooldown in the future is not a cooldown —
		// it is stale state (e.g. the game time moved back). Never sit behind it.
		return left > 0 && left <= cooldownTicks(power) ? (int) left : 0;
	}

	/** Whether the Monarch owns this power, no seal bars it and it is off cooldown. */
	public static boolean ready(ServerPlayer player, ShadowPower power) {
		return holds(player, power) && PowerRules.allowed(player)
			&& cooldownLeft(player, power) == 0;
	}

	/** Records a successful use: starts the cooldown. */
	public static void spend(ServerPlayer player, ShadowPower power) {
		// The HUD is pushed at once; the once-a-second poll only watches the locked mask.
		state(player).readyAt[power.ordinal()] = player.level().getGameTime() + cooldownTicks(power);
		sendHud(player);
	}

	/** Tells the player, as a small action bar line, why a power would not fire ({@code locked}/{@code sealed}/{@code resting}). */
	public static void refuse(ServerPlayer player, String reason) {
		player.displayClientMessage(
			Component.translatable("message.slrdungeons.power.refused." + reason), true);
	}

	/**
	 * Input flow control: a human cannot activate a power more than ten times in a second.
	 * Counts the press; refuses past the budget. The check is server-side, because the
	 * server is the only party whose answer counts.
	 */
	public static boolean acceptInput(ServerPlayer player) {
		if (player == null || !player.isAlive() || player.isSpectator()) {
			return false;
		}
		State state = state(player);
		// Fixed one-second buckets, not a sliding window: 10 presses at the end of one second and
		// 10 at the start of the next all pass.
		long second = player.level().getGameTime() / 20L;
		if (second != state.inputSecond) {
			state.inputSecond = second;
			state.inputs = 0;
		}
		// Incremented before the compare, so the 11th press in a bucket is refused and still
		// counted.
		return ++state.inputs <= INPUTS_PER_SECOND;
	}

	/** Bit mask of the powers the player does NOT hold — pushed to the HUD so it paints locked slots. */
	private static int lockedMask(ServerPlayer player) {
		int locked = 0;
		for (ShadowPower power : ShadowPower.values()) {
			if (!holds(player, power)) {
				// For example, holding only EXCHANGE gives 2 | 4 = 6.
				locked |= power.bit();
			}
		}
		return locked;
	}

	// ==========================================================================
	// HUD — Monarch watch state (cooldowns + availability), pushed only on change.
	// ==========================================================================

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
			if (!SlrPoll.due(player, POLL)) {
				continue;
			}
			// A grant or a tier-up can flip availability without any cooldown moving — push then too.
			int locked = lockedMask(player);
			// lockedSent starts at -1, which no mask of these bits equals, so the first poll for a
			// new State always pushes.
			if (locked != state(player).lockedSent) {
				sendHud(player);
			}
		}
	}

	public static void sendHud(ServerPlayer player) {
		if (player == null) {
			return;
		}
		ShadowPower[] powers = ShadowPower.values();
		int[] left = new int[powers.length];
		int[] total = new int[powers.length];
		int locked = 0;
		for (ShadowPower power : powers) {
			if (!holds(player, power)) {
				locked |= power.bit();
			}
			left[power.ordinal()] = cooldownLeft(player, power);
			total[power.ordinal()] = cooldownTicks(power);
		}
		// Recorded here so the poll does not resend a mask that any push already delivered.
		state(player).lockedSent = locked;
		PowerNetwork.sendHud(player, new PowerNetwork.PowerHud(left, total, locked,
			ShadowStealth.ticksLeft(player), ShadowStealth.fullLength(),
			SovereignGrasp.holding(player)));
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			sendHud(player);
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Dropping the State also forgets cooldowns, so a player who logs back in starts with
		// every power ready.
		STATES.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		STATES.clear();
	}
}
