package fr.jallanor.slrdungeons.compat.solocraft;

import fr.jallanor.slrdungeons.progress.MonarchIdentity;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.util.SlrLog;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.util.JobSkillManager;

/**
 * The Shadow Monarch's three shadow skills, cast through SoloCraft.
 *
 * <p>Nothing here re-implements the shadow system: each door hands its skill to SoloCraft's own
 * {@code JobSkillManager}, and whether the cast succeeds is SoloCraft's decision.</p>
 */
public final class MonarchDoors {

	/** SoloCraft's shadow roster in the player's persistent data. */
	private static final String ROSTER_ROOT = "sololeveling_shadow_monarch";
	private static final String ROSTER_SHADOWS = "shadows";

	private MonarchDoors() {
	}

	/**
	 * The three doors, one per SoloCraft shadow skill.
	 */
	public enum Door {
		SHADOW_SUMMON,
		DISMISS_SHADOWS,
		SHADOW_COMMAND;

		/** SoloCraft's own name for the skill. */
		String skill() {
			// These strings are passed to SoloCraft as they are and must match its skill names
			// exactly.
			return switch (this) {
				case SHADOW_SUMMON -> "Shadow Summon";
				case DISMISS_SHADOWS -> "Dismiss Shadows";
				case SHADOW_COMMAND -> "Shadow Command";
			};
		}

		/**
		 * The door at {@code index}, or {@code null} when the index is out of range.
		 */
		@Nullable
		public static Door byIndex(int index) {
			Door[] doors = values();
			// Indices follow declaration order: 0 is summon, 1 dismiss, 2 command. Reordering the
			// constants changes what an index opens.
			return index >= 0 && index < doors.length ? doors[index] : null;
		}
	}

	/**
	 * Opens one of the doors by casting its skill through SoloCraft's {@code JobSkillManager}; only the
	 * Shadow Monarch may.
	 *
	 * @return whether SoloCraft accepted the cast; {@code false} when nothing was cast at all
	 */
	public static boolean open(ServerPlayer player, Door door) {
		// A dead or spectating player casts nothing and gets no message.
		if (player == null || door == null || !player.isAlive() || player.isSpectator()) {
			return false;
		}

		if (!MonarchIdentity.shadowMonarch(player)) {
			player.sendSystemMessage(SystemAuthority.say(player,
					Component.translatable("message.slrdungeons.monarch.door_refused"), ChatFormatting.RED));
			SlrLog.debug("monarch door: refused {} to {}, who is not the Shadow Monarch",
					door, player.getGameProfile().getName());
			return false;
		}

		final boolean handed;
		try {
			// the cast is made from the player's position
			handed = JobSkillManager.cast(player.level(),
					player.getX(), player.getY(), player.getZ(), player, door.skill());
		} catch (RuntimeException | LinkageError failure) {
			SlrLog.warn("monarch door: SoloCraft's {} failed for {}: {}",
					door.skill(), player.getGameProfile().getName(), failure.toString());
			return false;
		}

		SlrLog.debug("monarch door: {} for {} (handed to SoloCraft: {})",
				door, player.getGameProfile().getName(), handed);
		return handed;
	}

	/**
	 * Whether the legion may be opened: for the Shadow Monarch, or for a player whose SoloCraft shadow
	 * roster holds a shadow with a source recorded by this addon.
	 */
	public static boolean mayOpenLegion(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		if (MonarchIdentity.shadowMonarch(player)) {
			return true;
		}

		// A missing roster reads as an empty compound and an empty list, so such a player is
		// refused.
		CompoundTag root = player.getPersistentData().getCompound(ROSTER_ROOT);
		ListTag shadows = root.getList(ROSTER_SHADOWS, CompoundTag.TAG_COMPOUND);
		for (int i = 0; i < shadows.size(); i++) {
			// One shadow with a non-blank source is enough. A shadow without the key reads as ""
			// and does not count.
			if (!shadows.getCompound(i).getString("slrdungeons_source").isBlank()) {
				return true;
			}
		}
		return false;
	}

}
