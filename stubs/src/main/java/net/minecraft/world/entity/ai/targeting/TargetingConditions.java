// Stand-in for Minecraft's net.minecraft.world.entity.ai.targeting.TargetingConditions (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** The tests an entity must pass to be chosen as a target: alive, in range, optionally visible. */
public class TargetingConditions {

    public static final TargetingConditions DEFAULT = forCombat();
    private final boolean isCombat;
    private double range = -1.0;
    private boolean checkLineOfSight = true;
    private boolean testInvisible = true;
    @Nullable
    private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean isCombat) {
        this.isCombat = isCombat;
    }

    public static TargetingConditions forCombat() {
        return new TargetingConditions(true);
    }

    public static TargetingConditions forNonCombat() {
        return new TargetingConditions(false);
    }

    public TargetingConditions copy() {
        TargetingConditions copy = new TargetingConditions(isCombat);
        copy.range = range;
        copy.checkLineOfSight = checkLineOfSight;
        copy.testInvisible = testInvisible;
        copy.selector = selector;
        return copy;
    }

    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions ignoreLineOfSight() {
        this.checkLineOfSight = false;
        return this;
    }

    public TargetingConditions ignoreInvisibilityTesting() {
        this.testInvisible = false;
        return this;
    }

    public TargetingConditions selector(@Nullable Predicate<LivingEntity> selector) {
        this.selector = selector;
        return this;
    }

    public boolean test(@Nullable LivingEntity attacker, LivingEntity target) {
        if (attacker == target) {
            return false;
        }
        if (!target.canBeSeenByAnyone()) {
            return false;
        }
        if (selector != null && !selector.test(target)) {
            return false;
        }
        if (attacker == null) {
            // With no attacker, the real combat check also refuses any target on peaceful
            // difficulty; this stub skips that test.
            return !isCombat || target.canBeSeenAsEnemy();
        }
        if (isCombat && (!attacker.canAttack(target) || attacker.isAlliedTo(target))) {
            return false;
        }
        if (range > 0.0) {
            // A flat 0.07 for invisible targets replaces the real visibility percentage. The real
            // one also weighs the armour worn and whether the target is sneaking.
            double visibility = testInvisible && target.isInvisible() ? 0.07 : 1.0;
            double max = Math.max(range * visibility, 2.0);
            if (attacker.distanceToSqr(target.getX(), target.getY(), target.getZ()) > max * max) {
                return false;
            }
        }
        return !checkLineOfSight || !(attacker instanceof Mob mob) || mob.getSensing().hasLineOfSight(target);
    }
}
