// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Moves a mob toward a destination (a point or an entity). There is no pathfinding: each tick the
 * mob steps straight at it, {@code MOVEMENT_SPEED * speedModifier} blocks, until within half a block.
 */
public abstract class PathNavigation {

    protected final Mob mob;
    protected final Level level;
    protected double speedModifier;
    @Nullable
    private Vec3 destination;
    @Nullable
    private Entity targetEntity;
    private boolean inProgress;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /**
     * Always reports success here, while the real method returns false when no path to the point
     * can be built.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        this.destination = new Vec3(x, y, z);
        this.targetEntity = null;
        this.speedModifier = speed;
        this.inProgress = true;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        this.destination = null;
        this.targetEntity = entity;
        this.speedModifier = speed;
        this.inProgress = true;
        return true;
    }

    public void setSpeedModifier(double speed) {
        this.speedModifier = speed;
    }

    public boolean isDone() {
        return !inProgress;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void stop() {
        inProgress = false;
        destination = null;
        targetEntity = null;
    }

    @Nullable
    public BlockPos getTargetPos() {
        Vec3 at = currentDestination();
        return at == null ? null : BlockPos.containing(at);
    }

    @Nullable
    private Vec3 currentDestination() {
        if (targetEntity != null) {
            return targetEntity.isRemoved() ? null : targetEntity.position();
        }
        return destination;
    }

    public void tick() {
        if (!inProgress) {
            return;
        }
        Vec3 at = currentDestination();
        if (at == null) {
            stop();
            return;
        }
        Vec3 here = mob.position();
        Vec3 delta = at.subtract(here);
        double distance = delta.length();
        double reach = targetEntity != null ? Math.max(0.5, (mob.getBbWidth() + targetEntity.getBbWidth()) / 2.0) : 0.5;
        if (distance <= reach) {
            if (targetEntity == null) {
                stop();
            }
            return;
        }
        double step = Math.min(distance - reach, mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier);
        if (step <= 0.0) {
            return;
        }
        Vec3 next = here.add(delta.scale(step / distance));
        float yaw = (float) (Math.atan2(delta.z, delta.x) * 180.0 / Math.PI) - 90.0F;
        mob.setYRot(yaw);
        mob.setYBodyRot(yaw);
        // The stub moves the mob itself, straight at the goal by up to movement speed times the
        // modifier each tick. The real navigation follows a computed path and only feeds the move
        // control.
        mob.setPos(next.x, next.y, next.z);
        mob.getMoveControl().setWantedPosition(at.x, at.y, at.z, speedModifier);
    }
}
