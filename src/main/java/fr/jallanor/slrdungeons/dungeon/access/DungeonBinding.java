package fr.jallanor.slrdungeons.dungeon.access;

import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Releases a player from a stale dungeon binding.
 *
 * A player still bound to a dungeon by SoloCraft but standing outside every dungeon dimension
 * ({@link SlrWorlds#inADungeon}) is "adrift". An adrift player is released once the streak has
 * lasted a grace window, at a gate click under shorter rules, and on respawn after dying still
 * bound unless SoloCraft handles that death itself.
 */
public final class DungeonBinding {

	/**
	 * Persistent-data key holding the game time at which the current adrift streak began.
	 * Persistent like {@code slr_dungeon_instance} itself, and carried across a non-death clone.
	 */
	private static final String ADRIFT_SINCE = "slrdungeons_binding_adrift_since";

	/** Poll cadence in ticks. */
	private static final int POLL = 40;

	/**
	 * How long a hunter must be seen outside every dungeon dimension before the binding is dropped
	 * (10 s), so the moment between a dimension change and its binding being written does not count.
	 */
	private static final long GRACE_TICKS = 200L;

	/**
	 * At an explicit gate click, a binding with no instance tag left is released once the adrift
	 * streak has lasted this long (one second).
	 */
	private static final long CLICK_GRACE_TICKS = 20L;

	private DungeonBinding() {
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		// Releases run only when SlrPoll.due reports this player due at the POLL cadence, so a
		// release lands on the first due poll at or after the grace window ends.
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| player.level().isClientSide()
				|| !SlrPoll.due(player, POLL)) {
			return;
		}
		releaseIfAdrift(player);
	}

	/**
	 * On a non-death clone, carries the instance tag and the adrift streak over to the new entity.
	 * On a death, releases a player who died still bound, unless SoloCraft handles that death itself.
	 *
	 * Runs at LOWEST priority.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerCloned(PlayerEvent.Clone event) {
		if (!(event.getOriginal() instanceof ServerPlayer died) || !(event.getEntity() instanceof ServerPlayer reborn)) {
			return;
		}
		if (!event.isWasDeath()) {
			// Not a death: copy over whichever of these tags the new entity lacks.
			for (String tag : new String[] { "slr_dungeon_instance", ADRIFT_SINCE }) {
				// Anything already on the new entity wins. The copy keeps the two entities from
				// sharing one tag object.
				if (died.getPersistentData().contains(tag) && !reborn.getPersistentData().contains(tag)) {
					reborn.getPersistentData().put(tag, died.getPersistentData().get(tag).copy());
				}
			}
			return;
		}
		// getString gives an empty string when the tag is absent, so blank here means the dead
		// entity carried no instance name.
		String was = died.getPersistentData().getString("slr_dungeon_instance");
		// Nothing to release: an unbound hunter's death is left wholly to SoloCraft.
		if (was.isBlank() && !SoloCraftCompat.isDungeonBound(reborn)) {
			return;
		}
		// SoloCraft settles this death itself.
		if (SoloCraftCompat.deathIsTheirsToHandle(died, was)) {
			return;
		}
		// Puts the dead entity's instance name back on the new entity before unbinding it.
		if (!was.isBlank()) {
			reborn.getPersistentData().putString("slr_dungeon_instance", was);
		}
		// No grace on a death: release at once.
		SoloCraftCompat.unbindFromDungeon(reborn);
		SlrLog.debug("{} died still bound to a dungeon and was released from it on respawn; the instance they were in was {}",
				reborn.getGameProfile().getName(), was.isBlank() ? "<not named>" : was);
	}

	/**
	 * Releases {@code player} from a dungeon binding once they have been adrift for at least
	 * {@link #GRACE_TICKS}. Starts or keeps the streak otherwise, and clears it while not adrift.
	 * Returns {@code true} only when the binding was released by this call.
	 */
	public static boolean releaseIfAdrift(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		if (!adrift(player)) {
			// In a dungeon, or not bound at all: drop any streak.
			data.remove(ADRIFT_SINCE);
			return false;
		}
		long now = player.serverLevel().getGameTime();
		// getLong reads 0 for an absent key, so the contains check below is what tells a real
		// start of 0 from no streak.
		long since = data.getLong(ADRIFT_SINCE);
		if (data.contains(ADRIFT_SINCE) && since <= now) {
			// For example, a streak started at 1000 is kept at 1150 (150 < 200) and released at
			// 1200 or later.
			if (now - since < GRACE_TICKS) {
				return false; // the streak is young - give the binding's arrival more time
			}
			// Cleared first so a later adrift spell starts its own streak.
			data.remove(ADRIFT_SINCE);
			String was = data.getString("slr_dungeon_instance");
			SoloCraftCompat.unbindFromDungeon(player);
			player.displayClientMessage(Component.translatable("message.slrdungeons.gate.unbound")
					.withStyle(ChatFormatting.AQUA), true);
			SlrLog.debug("released {} from a dungeon binding: bound to {} and outside every dungeon dimension for {} tick(s)",
					player.getGameProfile().getName(),
					was.isBlank() ? "<nothing at all>" : was, now - since);
			return true;
		}
		// First sighting, or a game time that reads below the streak start: (re)start the streak.
		data.putLong(ADRIFT_SINCE, now);
		return false;
	}

	/**
	 * Release check for a gate click. When not adrift this is {@link #releaseIfAdrift}. An adrift
	 * player who still carries an instance tag is released at once; one bound without a tag only
	 * after being adrift for at least {@link #CLICK_GRACE_TICKS}. Returns whether a release happened.
	 */
	public static boolean releaseForGateClick(ServerPlayer player) {
		if (!adrift(player)) {
			// Not adrift: this only drops any streak, so a gate click never releases here.
			return releaseIfAdrift(player);
		}
		CompoundTag data = player.getPersistentData();
		long now = player.serverLevel().getGameTime();
		// A leftover instance tag skips the click grace entirely.
		boolean staleInstance = !data.getString("slr_dungeon_instance").isBlank();
		// A saved streak can read ahead of now if game time was rolled back while the player data
		// survived; a rewound or absent start does not count as observation.
		long since = data.contains(ADRIFT_SINCE) ? data.getLong(ADRIFT_SINCE) : now;
		// For example, a start at 500 is still too young at 515 (15 < 20) and releases from 520
		// on.
		boolean seenLongEnough = since <= now && now - since >= CLICK_GRACE_TICKS;
		if (!staleInstance && !seenLongEnough) {
			// Only an absent or rewound start is (re)anchored, so repeated clicks let the streak grow.
			if (!data.contains(ADRIFT_SINCE) || since > now) {
				data.putLong(ADRIFT_SINCE, now);
			}
			return false;
		}
		data.remove(ADRIFT_SINCE);
		String was = data.getString("slr_dungeon_instance");
		SoloCraftCompat.unbindFromDungeon(player);
		player.displayClientMessage(Component.translatable("message.slrdungeons.gate.unbound")
				.withStyle(ChatFormatting.AQUA), true);
		SlrLog.debug("released {} from a stale binding ({}) at a gate click", player.getGameProfile().getName(),
				was.isBlank() ? "dungeoning flag only" : was);
		return true;
	}

	/** Bound, but not standing in any dungeon dimension. */
	private static boolean adrift(ServerPlayer player) {
		// A player who is unbound, or who is in any dungeon dimension, is never adrift.
		return SoloCraftCompat.isDungeonBound(player) && !SlrWorlds.inADungeon(player);
	}
}
