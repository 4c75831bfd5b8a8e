package fr.jallanor.slrdungeons.dungeon.access;

import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.solocraft.dungeon.DatapackDungeonGateHandler;
import net.solocraft.entity.DatapackGateEntity;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.party.PartyService;

/**
 * A soft reservation on a gate: the player who called it, and his party,
 * may pass; anybody else is warned that the gate is held.
 *
 * <p>The hold expires after the number of minutes set by the
 * GATE_RESERVE_MINUTES game rule (15 by default, at least 1).</p>
 */
public final class GateReservation {

	/** Keys in the gate entity's persistent data. */
	private static final String OWNER = "slrdungeons_reserved_by";
	private static final String OWNER_NAME = "slrdungeons_reserved_name";
	private static final String UNTIL = "slrdungeons_reserved_until";

	private GateReservation() {
	}

	/** Called: this gate is his until the timer runs out. */
	public static void claim(ServerPlayer caller, Entity gate) {
		// A game rule value below 1 still gives a one-minute hold.
		long minutes = Math.max(1, SlrGameRules.count(caller.level(), SlrGameRules.GATE_RESERVE_MINUTES, 15));
		CompoundTag data = gate.getPersistentData();
		data.putUUID(OWNER, caller.getUUID());
		data.putString(OWNER_NAME, caller.getGameProfile().getName());
		// 1200 ticks per minute, at 20 ticks a second: 15 minutes gives 18000 ticks.
		data.putLong(UNTIL, caller.level().getGameTime() + minutes * 1200L);
	}

	/** Clears the hold - the gate is open to all. */
	public static void release(Entity gate) {
		CompoundTag data = gate.getPersistentData();
		data.remove(OWNER);
		data.remove(OWNER_NAME);
		data.remove(UNTIL);
	}

	/** The caller while his hold lasts, null once it expired. */
	@Nullable
	public static UUID holder(Entity gate) {
		CompoundTag data = gate.getPersistentData();
		if (!data.hasUUID(OWNER)) {
			return null;
		}
		// Expiry only happens when somebody asks, and only on a server level; a client-side entity
		// keeps reporting the owner. At exactly the UNTIL tick the hold still stands.
		if (gate.level() instanceof ServerLevel level && level.getGameTime() > data.getLong(UNTIL)) {
			release(gate); // the hold expired
			return null;
		}
		return data.getUUID(OWNER);
	}

	/**
	 * This does not check expiry, so it can return a stale name.
	 */
	public static String holderName(Entity gate) {
		return gate.getPersistentData().getString(OWNER_NAME);
	}

	/** Minutes left on the hold (0 if free). */
	public static long minutesLeft(Entity gate) {
		if (holder(gate) == null || !(gate.level() instanceof ServerLevel level)) {
			return 0;
		}
		// Integer division rounds down, so a hold with under a minute left (for example 1199
		// ticks) reports 0 while it still blocks.
		return Math.max(0, (gate.getPersistentData().getLong(UNTIL) - level.getGameTime()) / 1200L);
	}

	/** May this player pass the doors - the caller or a party member of his. */
	public static boolean mayPass(ServerPlayer player, Entity gate) {
		UUID owner = holder(gate);
		if (owner == null || owner.equals(player.getUUID())) {
			return true;
		}
		// Only online party members count, so an offline caller does not let his party through.
		for (ServerPlayer member : PartyService.onlineMembers(player)) {
			if (owner.equals(member.getUUID())) {
				return true;
			}
		}
		return false;
	}

	/** Tells a player who may not pass that the gate is held by somebody else. */
	public static void warnIfCalledByAnother(ServerPlayer player, Entity gate) {
		if (mayPass(player, gate)) {
			return;
		}
		// No warning is sent while a datapack gate still awaits selection.
		if (gate instanceof DatapackGateEntity datapack && DatapackDungeonGateHandler.isAwaitingSelection(datapack)) {
			return;
		}
		String owner = holderName(gate);
		long left = minutesLeft(gate);
		player.sendSystemMessage(Component.translatable("message.slrdungeons.gate.reserved", owner, left)
				.withStyle(ChatFormatting.YELLOW));
		SlrLog.debug("{} walked past {}'s call on gate {} with {} minute(s) still on it",
				player.getGameProfile().getName(), owner, gate.getUUID(), left);
	}

	/**
	 * A player is about to enter this gate: clears a guild reservation marker
	 * on it so the guild's own refusal cannot fire. The deployment itself is
	 * untouched. Nothing is done while a datapack gate still awaits selection.
	 * Returns true when a guild reservation was stood down.
	 */
	public static boolean standDownGuildReservation(ServerPlayer player, Entity gate) {
		if (!GuildGateHelper.isGateReserved(gate)) {
			return false;
		}
		if (gate instanceof DatapackGateEntity datapack && DatapackDungeonGateHandler.isAwaitingSelection(datapack)) {
			return false;
		}
		// The name is read before the clear, so the message can still show it.
		String guild = GuildGateHelper.reservedGuildName(gate);
		GuildGateHelper.clearReservation(gate);
		player.sendSystemMessage(Component.translatable("message.slrdungeons.gate.raid_stood_down", guild)
				.withStyle(ChatFormatting.GOLD));
		SlrLog.debug("{} entered a gate {} had reserved; stood the marker down on {} so their own refusal cannot fire - the deployment itself is untouched",
				player.getGameProfile().getName(), guild, gate.getUUID());
		return true;
	}
}
