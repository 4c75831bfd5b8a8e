// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RandomStrollGoal (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Every so often walks to a random nearby spot. */
public class RandomStrollGoal extends Goal {

    public static final int DEFAULT_INTERVAL = 120;
    protected final PathfinderMob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected final double speedModifier;
    protected int interval;
    protected boolean forceTrigger;
    private final boolean checkNoActionTime;

    public RandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this(mob, speedModifier, DEFAULT_INTERVAL);
    }

    public RandomStrollGoal(PathfinderMob mob, double speedModifier, int interval) {
        this(mob, speedModifier, interval, true);
    }

    public RandomStrollGoal(PathfinderMob mob, double speedModifier, int interval, boolean checkNoActionTime) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.interval = interval;
        this.checkNoActionTime = checkNoActionTime;
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (mob.hasControllingPassenger()) {
            return false;
        }
        // checkNoActionTime is never read, unlike Minecraft, where true makes an untriggered
        // canUse fail once the mob's no-action time reaches 100.
        if (!forceTrigger && mob.getRandom().nextInt(reducedTickDelay(interval)) != 0) {
            return false;
        }
        Vec3 position = getPosition();
        if (position == null) {
            return false;
        }
        wantedX = position.x;
        wantedY = position.y;
        wantedZ = position.z;
        forceTrigger = false;
        return true;
    }

    /** A random spot up to 10 blocks away on the same height (no terrain to consult). */
    @Nullable
    protected Vec3 getPosition() {
        // Minecraft instead also varies the height of the spot by up to 7 blocks.
        double dx = (mob.getRandom().nextDouble() * 2.0 - 1.0) * 10.0;
        double dz = (mob.getRandom().nextDouble() * 2.0 - 1.0) * 10.0;
        Vec3 spot = new Vec3(mob.getX() + dx, mob.getY(), mob.getZ() + dz);
        return mob.isWithinRestriction(net.minecraft.core.BlockPos.containing(spot)) ? spot : null;
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.getNavigation().isDone() && !mob.hasControllingPassenger();
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(wantedX, wantedY, wantedZ, speedModifier);
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }

    public void trigger() {
        forceTrigger = true;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }
}
