package fr.jallanor.slrdungeons.power;

import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.solocraft.util.JobSkillManager;

/**
 * The Monarch's command over the legion: a slot press casts {@code solocraft}'s
 * Shadow Exchange job skill for the player, which runs the command flow itself.
 */
public final class ShadowExchange {

	private ShadowExchange() {}

	/** Casts the Shadow Exchange skill for this Monarch. {@code free} bypasses the seals (dev). */
	public static void use(ServerPlayer player, boolean free) {
		// Only the seals are checked here; holding and cooldown are not consulted, and no cooldown
		// is spent.
		if (!free && !PowerRules.allowed(player)) {
			PowerState.refuse(player, "sealed");
			return;
		}
		// The SoloCraft job skill runs its whole command flow for the player.
		JobSkillManager.cast(player.level(), player.getX(), player.getY(), player.getZ(),
			player, "Shadow Exchange");
	}

	/** Whether {@code entity} is this Monarch's own shadow — a dungeon shadow or a SoloCraft one. */
	static boolean ownedBy(LivingEntity entity, UUID owner) {
		// Order matters: dungeon shadows answer by their own owner id, and dungeon mobs and
		// players are ruled out before the SoloCraft lookup. owner must not be null.
		if (entity instanceof DungeonShadowEntity shadow) {
			return owner.equals(shadow.ownerId());
		}
		if (entity instanceof DungeonMobEntity || entity instanceof Player) {
			return false;
		}
		if (entity instanceof Mob) {
			return owner.equals(SoloCraftCompat.shadowOwnerOf(entity));
		}
		return false;
	}
}
