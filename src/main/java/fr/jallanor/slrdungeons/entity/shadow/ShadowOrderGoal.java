/*
 * Moves a shadow to its held post or, failing that, after the player it guards, whenever it has no
 * target and is neither ridden nor on the clear_dungeon command. A held post always takes priority
 * over guarding. Starting and continuing use separate distance thresholds, and tick repaths only
 * every 10 ticks.
 */
package fr.jallanor.slrdungeons.entity.shadow;

import fr.jallanor.slrdungeons.army.ArmyOrders;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Makes a shadow obey a held post or a guard order. Only claims the MOVE flag,
 * so looking and targeting stay with the shadow's other goals.
 */
public class ShadowOrderGoal extends Goal {
    /**
     * Each start radius exceeds its stop radius: the post goal starts beyond 2.5 blocks and runs
     * until within 1.5, so a shadow 2 blocks away neither starts nor stops. Guarding likewise
     * starts beyond 4 and stops within 2.5.
     */
    private static final double POST_START = 2.5D, POST_STOP = 1.5D, GUARD_STOP = 2.5D;
    private static final double TELEPORT_DISTANCE = 28.0D;

    private final DungeonShadowEntity shadow;
    private final double speed;
    private int repathCooldown;

    public ShadowOrderGoal(DungeonShadowEntity shadow, double speed) {
        this.shadow = shadow;
        this.speed = speed;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (shadow.getTarget() != null || driven()) return false;
        Vec3 post = ArmyOrders.heldPost(shadow);
        if (post != null) return shadow.position().distanceToSqr(post) > POST_START * POST_START;
        Player owner = ArmyOrders.guarded(shadow);
        // Guarding only starts once the owner is more than 4 blocks away.
        return owner != null && shadow.distanceToSqr(owner) > 16.0D;
    }

    @Override
    public boolean canContinueToUse() {
        if (shadow.getTarget() != null || driven()) return false;
        Vec3 post = ArmyOrders.heldPost(shadow);
        if (post != null) return shadow.position().distanceToSqr(post) > POST_STOP * POST_STOP;
        Player owner = ArmyOrders.guarded(shadow);
        return owner != null && shadow.distanceToSqr(owner) > GUARD_STOP * GUARD_STOP;
    }

    /**
     * Riding or the clear_dungeon command leaves movement to other control, so both checks yield.
     */
    private boolean driven() {
        return shadow.isRidden()
                || "clear_dungeon".equals(shadow.getPersistentData().getString("sl_shadow_command"));
    }

    @Override
    public void start() {
        repathCooldown = 0;
    }

    @Override
    public void stop() {
        shadow.getNavigation().stop();
    }

    @Override
    public void tick() {
        // Since start resets the cooldown to 0, the first tick drops it to -1 and paths at once.
        if (--repathCooldown > 0) return;
        repathCooldown = 10;
        Vec3 post = ArmyOrders.heldPost(shadow);
        if (post != null) {
            shadow.getNavigation().moveTo(post.x, post.y, post.z, speed);
            return;
        }
        Player owner = ArmyOrders.guarded(shadow);
        if (owner == null) return;

        shadow.getLookControl().setLookAt(owner, 10.0F, shadow.getMaxHeadXRot());
        // Beyond 28 blocks (squared 784) the shadow jumps to the owner, but only within the same
        // level, since the owner's coordinates mean nothing elsewhere.
        if (shadow.distanceToSqr(owner) > TELEPORT_DISTANCE * TELEPORT_DISTANCE
                && shadow.level() == owner.level()) {
            shadow.getNavigation().stop();
            shadow.teleportTo(owner.getX(), owner.getY(), owner.getZ());
            return;
        }
        shadow.getNavigation().moveTo(owner, speed);
    }
}
