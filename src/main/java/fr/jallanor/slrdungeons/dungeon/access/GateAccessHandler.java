package fr.jallanor.slrdungeons.dungeon.access;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.GateOpener;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.GateOffer;
import fr.jallanor.slrdungeons.dungeon.GateSeeding;
import fr.jallanor.slrdungeons.dungeon.GodReachability;
import fr.jallanor.slrdungeons.dungeon.InstanceHousekeeping;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.progress.MonarchIdentity;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.solocraft.dungeon.DatapackDungeonGateHandler;
import net.solocraft.dungeon.runtime.DungeonInstanceSavedData;
import net.solocraft.entity.DatapackGateEntity;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.party.PartyService;
import net.solocraft.util.MagicReadingHelper;

/**
 * Rank access to gates.
 *
 * Every {@link DatapackGateEntity} gate is policed; SoloCraft's deployable guild gates only when
 * {@link SlrGameRules#RANK_GATE_THEIRS} is enabled. A click on a gate whose rank the hunter (or a
 * nearby party member) does not meet is cancelled with an actionbar message, and God gates also
 * check the level of everyone entering. Curated gates pointing at a dungeon instance that no longer
 * exists are cleared so the next entry generates a fresh one. A click that is not refused gives
 * {@link DungeonBinding} a chance to release a stale binding.
 */
public final class GateAccessHandler {

	/** Minimum ticks between two {@link InstanceHousekeeping#makeRoomFor} passes. */
	private static final long ROOM_CHECK_TICKS = 100L;

	private GateAccessHandler() {
	}

	/** Aims a datapack gate at a real destination as soon as it joins a server level. */
	@SubscribeEvent
	public static void onGateJoin(EntityJoinLevelEvent event) {
		if (event.getLevel().isClientSide() || !(event.getEntity() instanceof DatapackGateEntity gate)) {
			return;
		}
		GateOpener.aimSomewhereReal(gate);
	}

	/**
	 * Overworld game time of the last housekeeping pass; starts far in the past so the first click
	 * runs one.
	 */
	private static long lastRoomCheck = Long.MIN_VALUE / 2;

	/** Default for {@link SlrGameRules#GATE_LEVEL_MARGIN}. */
	private static final int DEFAULT_LEVEL_MARGIN = 15;

	@SubscribeEvent
	public static void onGateInteract(PlayerInteractEvent.EntityInteract event) {
		Entity gate = event.getTarget();
		if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide() || !aGate(gate)) {
			return;
		}
		if (gate instanceof DatapackGateEntity datapack) {
			// Runs on every server-side click on a datapack gate, even a magic-reader reading or a
			// refused entry.
			GateSeeding.holdToLevel(datapack);
			GateSeeding.keepRedGatesExclusive(datapack, player);
		}
		if (MagicReadingHelper.isHoldingMagicReader(player)) {
			return; // reading the gate, not entering it
		}
		// Short-circuit: a guild gate that is not ours skips repair, housekeeping and both checks,
		// and goes straight to the binding release.
		if (ours(gate, player) && policeRank(event, player, gate)) {
			return; // turned away: the click is cancelled
		}
		// Reached only by clicks that were not refused.
		DungeonBinding.releaseForGateClick(player);
	}

	/**
	 * Repairs and re-aims a datapack gate, runs instance housekeeping at most once per
	 * {@link #ROOM_CHECK_TICKS}, then checks rank (and for God gates, level). Cancels the click when
	 * the hunter is turned away and returns whether that happened.
	 */
	private static boolean policeRank(PlayerInteractEvent.EntityInteract event, ServerPlayer player, Entity gate) {
		if (player.level() instanceof ServerLevel here) {
			// The dangling pointer is cleared before the gate is re-aimed.
			if (gate instanceof DatapackGateEntity datapack && repairDanglingInstance(datapack, here)) {
				player.displayClientMessage(Component.translatable("message.slrdungeons.gate.instance_faded"), true);
			}
			if (gate instanceof DatapackGateEntity datapackGate) {
				GateOpener.aimSomewhereReal(datapackGate);
				GateOpener.reaimIfOccupied(datapackGate, player.server);
			}
			long now = player.server.overworld().getGameTime();
			// lastRoomCheck is one static shared by every player and level, so one pass in any
			// level delays the next by ROOM_CHECK_TICKS everywhere. The second test re-arms after
			// overworld time goes backwards. Starting at Long.MIN_VALUE / 2 keeps now -
			// lastRoomCheck from overflowing on the first click. For example, with a last pass at
			// 0, a click at 50 skips and one at 100 runs.
			if (now - lastRoomCheck >= ROOM_CHECK_TICKS || now < lastRoomCheck) {
				lastRoomCheck = now;
				InstanceHousekeeping.makeRoomFor(here);
			}
		}
		Optional<DungeonRank> rank = gateRank(gate);
		// A gate with no readable rank is let through unchecked.
		if (rank.isEmpty()) {
			noteUnranked(gate);
			return false;
		}
		RankAccess.Refusal refusal = RankAccess.check(player, rank.get(), gate);
		if (refusal != null) {
			refuse(event, player, Component.translatable("message.slrdungeons.gate.rank",
					refusal.gate().id(), refusal.own().id(), refusal.needed().id()));
			SlrLog.debug("{} turned away from a rank-{} gate at rank {}",
					player.getGameProfile().getName(), refusal.gate().id(), refusal.own().id());
			return true;
		}
		// The God level check only runs once the rank check has passed.
		return policeGodLevel(event, player, gate, rank.get());
	}

	/**
	 * For a God gate (and when {@link SlrGameRules#GOD_DOOR_LEVEL} is on), checks the level of
	 * everyone entering with the player against the bound dungeon's minimum, within the configured
	 * margin. Creative and spectator players are not checked.
	 */
	private static boolean policeGodLevel(PlayerInteractEvent.EntityInteract event, ServerPlayer player, Entity gate,
			DungeonRank rank) {
		// A creative or spectator clicker skips the check for the whole party.
		if (rank != DungeonRank.GOD || player.isCreative() || player.isSpectator()
				|| !SlrGameRules.enabled(player.level(), SlrGameRules.GOD_DOOR_LEVEL, true)) {
			return false;
		}
		int minimum = godMinimum(gate);
		int margin = GateOffer.margin(SlrGameRules.count(player.level(),
				SlrGameRules.GATE_LEVEL_MARGIN, DEFAULT_LEVEL_MARGIN));
		// The clicker comes first, and the first hunter who falls short ends the check with a
		// single refusal.
		for (ServerPlayer hunter : enteringWith(player, gate)) {
			// Whoever commands the legion is exempt from the level check.
			if (MonarchIdentity.commandsTheLegion(hunter)) {
				continue;
			}
			int level = SoloCraftCompat.getProgressLevel(hunter);
			if (GateOffer.hasTheLevel(level, minimum, margin)) {
				continue;
			}
			int needed = GodReachability.neededLevel(minimum, margin);
			// A party member who falls short is named in the refusal.
			Component why = Component.translatable("message.slrdungeons.gate.god_level", needed, level);
			// Identity comparison holds because enteringWith adds the clicker object itself.
			if (hunter != player) {
				why = why.copy().append(" (" + hunter.getGameProfile().getName() + ")");
			}
			refuse(event, player, why);
			SlrLog.debug("{} turned away from a God gate (dungeon minimum {}): {} is level {}, needs {}",
					player.getGameProfile().getName(), minimum, hunter.getGameProfile().getName(), level, needed);
			return true;
		}
		return false;
	}

	/** The player plus the online party members in the gate's level, not creative or spectator,
	 * within {@link #PARTY_RANGE} of the gate. */
	private static List<ServerPlayer> enteringWith(ServerPlayer player, Entity gate) {
		List<ServerPlayer> out = new ArrayList<>();
		// The clicker is always included, wherever they stand.
		out.add(player);
		for (ServerPlayer member : PartyService.onlineMembers(player)) {
			if (member != player && member.level() == gate.level() && !member.isCreative() && !member.isSpectator()
					&& member.distanceToSqr(gate) <= PARTY_RANGE * PARTY_RANGE) {
				out.add(member);
			}
		}
		return out;
	}

	/** How close a party member must stand to the gate to count as entering with the player. */
	private static final double PARTY_RANGE = 16.0;

	/**
	 * The minimum level of the dungeon the gate is bound to; for a gate with no SLRDungeons binding,
	 * the lowest God minimum known to {@link GodReachability}, or the God rank's own minimum.
	 */
	private static int godMinimum(Entity gate) {
		// Falls back first to GodReachability's lowest minimum, then to the God rank's own
		// minimum.
		return boundDungeon(gate).map(DungeonEntry::minLevel)
				.orElseGet(() -> GodReachability.lowestMinimum().orElse(DungeonRank.GOD.minLevel()));
	}

	/** The SLRDungeons dungeon a datapack gate is bound to, if its binding is in our namespace. */
	private static Optional<DungeonEntry> boundDungeon(Entity gate) {
		if (gate instanceof DatapackGateEntity datapack) {
			// A binding in another namespace yields no dungeon, so godMinimum falls back.
			return DatapackDungeonGateHandler.binding(datapack)
					.filter(id -> "slrdungeons".equals(id.getNamespace()))
					.flatMap(id -> ContentIndex.dungeon(id.getPath()));
		}
		return Optional.empty();
	}

	/** Datapack gates and SoloCraft's deployable guild gates. */
	private static boolean aGate(Entity gate) {
		return gate instanceof DatapackGateEntity || GuildGateHelper.isDeployableGate(gate);
	}

	/**
	 * Whether a gate click is ours to police: always for a datapack gate, and for a deployable guild
	 * gate only when {@link SlrGameRules#RANK_GATE_THEIRS} is enabled (off by default).
	 */
	private static boolean ours(Entity gate, ServerPlayer player) {
		if (gate instanceof DatapackGateEntity) {
			return true;
		}
		// The game rule is checked before the guild-gate test.
		return SlrGameRules.enabled(player.level(), SlrGameRules.RANK_GATE_THEIRS, false) && GuildGateHelper.isDeployableGate(gate);
	}

	/**
	 * Clears a generated gate's pointer to a dungeon instance that is no longer in the instance
	 * registry, so the next entry generates a fresh one. Leaves it alone when the registry cannot be
	 * read or when an online player's own instance tag still names that instance. Returns whether
	 * the pointer was cleared.
	 */
	private static boolean repairDanglingInstance(DatapackGateEntity gate, ServerLevel level) {
		if (!DatapackDungeonGateHandler.isGenerated(gate)) {
			return false; // never generated - nothing pointed at an instance
		}
		String raw = gate.getPersistentData().getString("slr_datapack_gate_instance");
		UUID instanceId = null;
		// A blank or malformed pointer becomes null, so the gate is cleared below without asking
		// the registry.
		try {
			instanceId = raw.isBlank() ? null : UUID.fromString(raw);
		} catch (IllegalArgumentException ignored) {
			// malformed id: treated as no instance
		}
		if (instanceId != null) {
			try {
				if (DungeonInstanceSavedData.get(level).getInstance(instanceId).isPresent()) {
					return false;
				}
			} catch (RuntimeException | LinkageError problem) {
				SlrLog.warn("could not check dungeon instance {} for gate {}: {}", raw, gate.getUUID(), problem.toString());
				return false; // a registry read that cannot answer clears nothing
			}
			// Never clear over a run someone's instance tag still names.
			if (anybodyStillInside(level, instanceId)) {
				SlrLog.warn("gate {} instance {} is gone from the registry but a player's own slr_dungeon_instance tag still names it; leaving the gate dangling rather than regenerating over them",
						gate.getUUID(), instanceId);
				return false;
			}
		}
		// Both the pointer and the generated flag are reset.
		gate.getPersistentData().remove("slr_datapack_gate_instance");
		gate.getPersistentData().putBoolean("slr_datapack_gate_generated", false);
		SlrLog.debug("gate {} (bound to {}) pointed at dungeon instance {} which no longer exists; cleared so the next entry generates a fresh one",
				gate.getUUID(), DatapackDungeonGateHandler.binding(gate).map(Object::toString).orElse("?"), raw.isBlank() ? "<none>" : raw);
		return true;
	}

	/** Whether any online player's own {@code slr_dungeon_instance} tag names the instance. */
	private static boolean anybodyStillInside(ServerLevel level, UUID instanceId) {
		String needle = instanceId.toString();
		// Scans online players across the whole server, not just this level. Offline players' tags
		// are not seen.
		for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
			if (needle.equals(player.getPersistentData().getString("slr_dungeon_instance"))) {
				return true;
			}
		}
		return false;
	}

	/** Game time of the last refusal, per player. */
	private static final Map<UUID, Long> REFUSED_AT = new ConcurrentHashMap<>();

	/** Whether this handler refused the player on the current game tick. */
	public static boolean refusedJustNow(ServerPlayer player) {
		Long at = REFUSED_AT.get(player.getUUID());
		// Matches only during the game tick of the player's current level in which the refusal was
		// stored.
		return at != null && at.longValue() == player.level().getGameTime();
	}

	/** Cancels the click, shows the refusal on the actionbar and plays the clang. */
	private static void refuse(PlayerInteractEvent.EntityInteract event, ServerPlayer player, Component why) {
		// Recorded before cancelling, so refusedJustNow is already true for the rest of this tick.
		REFUSED_AT.put(player.getUUID(), player.level().getGameTime());
		event.setCanceled(true);
		// Reports the cancelled click as handled.
		event.setCancellationResult(InteractionResult.SUCCESS);
		player.displayClientMessage(why.copy().withStyle(ChatFormatting.RED), true);
		// With a null player, the sound goes to everyone nearby, the clicker included.
		player.level().playSound(null, player.blockPosition(), ModSounds.FX_CLANG.get(),
				SoundSource.PLAYERS, 0.6F, 0.86F);
	}

	/**
	 * The rank this gate is subject to, or empty when it has none: for a datapack gate its SoloCraft
	 * rank (with above-S ranks recovered from the bound dungeon), otherwise the guild gate's numeric
	 * rank when positive.
	 */
	public static Optional<DungeonRank> gateRank(Entity gate) {
		if (gate instanceof DatapackGateEntity datapack) {
			return DatapackDungeonGateHandler.rank(datapack).map(SoloCraftCompat::fromSoloCraftRank)
					.map(stored -> recoverAboveS(datapack, stored));
		}
		int numeric = GuildGateHelper.gateRank(gate);
		// Zero or a negative number means the guild gate has no rank.
		return numeric <= 0 ? Optional.empty() : Optional.of(DungeonRank.fromNumeric(numeric));
	}

	/**
	 * SoloCraft stores no rank above S, so a gate stored at S takes the rank of the dungeon it is
	 * bound to when that rank lies beyond SoloCraft's range; otherwise the stored rank stands.
	 */
	private static DungeonRank recoverAboveS(DatapackGateEntity gate, DungeonRank stored) {
		// Only S can stand for a rank SoloCraft cannot store.
		if (stored != DungeonRank.S) {
			return stored;
		}
		return boundDungeon(gate).map(DungeonEntry::rank).filter(DungeonRank::beyondSoloCraft).orElse(stored);
	}

	private static void noteUnranked(Entity gate) {
		// A datapack gate still awaiting selection has no rank yet; nothing to note.
		if (gate instanceof DatapackGateEntity datapack && DatapackDungeonGateHandler.isAwaitingSelection(datapack)) {
			return;
		}
		SlrLog.debug("Gate {} ({}) has no readable rank - entry allowed unchecked",
				gate.getUUID(), gate.getType().toShortString());
	}

}
