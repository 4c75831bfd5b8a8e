package fr.jallanor.slrdungeons.dungeon.access;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.progress.MonarchIdentity;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.solocraft.party.PartyService;

/**
 * Whether a hunter may walk into a gate of a given {@link DungeonRank}.
 *
 * A hunter qualifies when their own rank plus {@link SlrGameRules#RANK_GATE_HEADROOM} reaches the
 * gate's licence rank, or when the strongest party member standing near the gate qualifies. Anyone
 * who commands the legion, or a party with such a member near the gate, walks every gate. With
 * {@link SlrGameRules#RANK_GATE} off, nobody is refused.
 */
public final class RankAccess {

	/** How close a party member must stand to the gate to count. */
	private static final double PARTY_RANGE = 16.0D;

	private RankAccess() {
	}

	/** Why a hunter was refused: their own rank, the gate's rank and the rank needed. */
	public record Refusal(DungeonRank own, DungeonRank gate, DungeonRank needed) {
	}

	/** Null when the hunter may walk in, otherwise the refusal to report. */
	public static Refusal check(ServerPlayer player, DungeonRank gate, Entity at) {
		// The rule defaults to on.
		if (!SlrGameRules.enabled(player.level(), SlrGameRules.RANK_GATE, true)) {
			return null;
		}
		if (monarchAtGate(player, at)) {
			return null;
		}
		// A hunter whose rank cannot be read counts as E.
		DungeonRank own = SoloCraftCompat.getHunterRank(player).orElse(DungeonRank.E);
		if (qualifies(own, gate, player)) {
			return null;
		}
		// The clicker's own shortfall can be covered by a stronger party member nearby.
		DungeonRank best = strongestNearby(player, at);
		if (best != null && qualifies(best, gate, player)) {
			return null;
		}
		// The reported need is based on the gate's licence rank, not the gate rank itself.
		return new Refusal(own, gate, needed(gate, player));
	}

	/** Whether {@code hunter} plus the headroom reaches the gate's licence rank. */
	private static boolean qualifies(DungeonRank hunter, DungeonRank gate, ServerPlayer player) {
		int headroom = SlrGameRules.count(player.level(), SlrGameRules.RANK_GATE_HEADROOM, 1);
		// A negative headroom counts as 0. For example, with headroom 1, numeric 3 qualifies for a
		// licence rank of numeric 4 (3 + 1 >= 4).
		return hunter.numeric() + Math.max(0, headroom) >= SoloCraftCompat.licenceRank(gate).numeric();
	}

	/** Lowest hunter rank that qualifies for the gate (the inverse of {@link #qualifies}), at least 1. */
	private static DungeonRank needed(DungeonRank gate, ServerPlayer player) {
		int headroom = Math.max(0, SlrGameRules.count(player.level(), SlrGameRules.RANK_GATE_HEADROOM, 1));
		// For example, licence 4 with headroom 1 needs 3, and licence 1 with headroom 2 clamps to
		// 1.
		return DungeonRank.fromNumeric(Math.max(1, SoloCraftCompat.licenceRank(gate).numeric() - headroom));
	}

	/** Highest rank among online party members in the gate's level, not creative or spectator, within
	 * {@link #PARTY_RANGE} of it; null when there is none. */
	private static DungeonRank strongestNearby(ServerPlayer player, Entity at) {
		List<ServerPlayer> party = PartyService.onlineMembers(player);
		DungeonRank best = null;
		for (ServerPlayer member : party) {
			if (member == player
					|| member.level() != at.level()
					|| member.isCreative() || member.isSpectator()
					|| member.distanceToSqr(at) > PARTY_RANGE * PARTY_RANGE) {
				continue;
			}
			// A member without a readable rank counts as E.
			DungeonRank rank = SoloCraftCompat.getHunterRank(member).orElse(DungeonRank.E);
			// The strict comparison keeps the first member found among equal ranks.
			if (best == null || rank.numeric() > best.numeric()) {
				best = rank;
			}
		}
		return best;
	}

	/**
	 * Whether {@code player} commands the legion, or a party member who does stands in the gate's
	 * level within {@link #PARTY_RANGE} of it (not creative or spectator).
	 */
	private static boolean monarchAtGate(ServerPlayer player, Entity at) {
		if (MonarchIdentity.commandsTheLegion(player)) {
			return true;
		}
		// Same range, level and game-mode filters as strongestNearby.
		for (ServerPlayer member : PartyService.onlineMembers(player)) {
			if (member != player
					&& member.level() == at.level()
					&& !member.isCreative() && !member.isSpectator()
					&& member.distanceToSqr(at) <= PARTY_RANGE * PARTY_RANGE
					&& MonarchIdentity.commandsTheLegion(member)) {
				return true;
			}
		}
		return false;
	}
}
