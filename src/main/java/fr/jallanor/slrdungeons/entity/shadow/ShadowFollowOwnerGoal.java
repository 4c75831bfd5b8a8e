package fr.jallanor.slrdungeons.entity.shadow;

import fr.jallanor.slrdungeons.army.ArmyOrders;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Keeps an idle shadow near its owner: it starts walking once farther than {@link #START_DISTANCE}, stops within {@link #STOP_DISTANCE}, and teleports to the owner when farther than {@link #TELEPORT_DISTANCE} in the same level. It never runs while the shadow has a target, is ridden, is on the clear-dungeon command or holds position.
 */
public class ShadowFollowOwnerGoal extends Goal {

	/**
	 * All three distances are compared squared, so 10 means 100. The gap between starting at 10
	 * and stopping at 4 keeps the goal from toggling at a single distance.
	 */
	private static final double START_DISTANCE = 10.0;

	private static final double STOP_DISTANCE = 4.0;

	private static final double TELEPORT_DISTANCE = 28.0;

	private final DungeonShadowEntity shadow;

	private final double speed;

	private int repathCooldown;

	public ShadowFollowOwnerGoal(DungeonShadowEntity shadow, double speed) {
		this.shadow = shadow;
		this.speed = speed;
		// MOVE and LOOK keep other goals that claim those flags from running at the same time.
		setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		Player owner = owner();
		if (owner == null || owner.isSpectator() || shadow.getTarget() != null) {
			return false;
		}
		// a ridden shadow or one clearing the dungeon is steered elsewhere
		if (driven()) {
			return false;
		}
		// a shadow ordered to hold position stays put
		if (ArmyOrders.holdsPosition(shadow)) {
			return false;
		}
		return shadow.distanceToSqr(owner) > START_DISTANCE * START_DISTANCE;
	}

	private boolean driven() {
		return shadow.isRidden() || "clear_dungeon".equals(shadow.getPersistentData().getString("sl_shadow_command"));
	}

	@Override
	public boolean canContinueToUse() {
		Player owner = owner();
		if (owner == null || shadow.getTarget() != null || driven() || ArmyOrders.holdsPosition(shadow)) {
			return false;
		}
		if (shadow.getNavigation().isDone()) {
			// the path has finished or could not be followed
			return false;
		}
		return shadow.distanceToSqr(owner) > STOP_DISTANCE * STOP_DISTANCE;
	}

	@Override
	public void start() {
		// With the cooldown at 0, the first tick decrements it to -1, so the shadow paths at once.
		repathCooldown = 0;
	}

	@Override
	public void stop() {
		shadow.getNavigation().stop();
	}

	@Override
	public void tick() {
		Player owner = owner();
		if (owner == null) {
			return;
		}
		shadow.getLookControl().setLookAt(owner, 10.0F, shadow.getMaxHeadXRot());

		// The shadow turns its head every tick but repaths only every 10 ticks.
		if (--repathCooldown > 0) {
			return;
		}
		repathCooldown = 10;

		// Past 28 blocks in the same level the shadow jumps to the owner instead of walking.
		if (shadow.distanceToSqr(owner) > TELEPORT_DISTANCE * TELEPORT_DISTANCE
				&& shadow.level() == owner.level()) {
			shadow.getNavigation().stop();
			shadow.teleportTo(owner.getX(), owner.getY(), owner.getZ());
			return;
		}
		shadow.getNavigation().moveTo(owner, speed);
	}

	private Player owner() {
		UUID ownerId = shadow.ownerId();
		// The owner is searched for only in the shadow's own level; no id or no player found means
		// the goal does not run.
		return ownerId == null ? null : shadow.level().getPlayerByUUID(ownerId);
	}

}
