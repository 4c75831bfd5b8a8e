/*
 * Base class for one ability bound to an immutable spec. The controller calls onStart, then
 * onTelegraphTick for each telegraph tick, onExecute once, onExecuteTick for later execute ticks,
 * and finally onEnd. onOwnerTick is called for every ability on every kit tick. Only onExecute
 * must be supplied; the other hooks do nothing by default.
 */
package fr.jallanor.slrdungeons.combat.ability;

import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public abstract class MobAbility {

    private final AbilitySpec spec;

    protected MobAbility(AbilitySpec spec) {
        this.spec = spec;
    }

    public final AbilitySpec spec() {
        return spec;
    }

    /**
     * Key for the controller's cooldown map and its repeat tracking.
     */
    public final String id() {
        return spec.id();
    }

    /**
     * Default gate: the target is alive, its distance lies within the spec's band, and line of
     * sight holds when the spec requires it.
     */
    public boolean canUse(DungeonMobEntity self, @Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) {
            return false;
        }
        double distance = self.distanceTo(target);
        if (!spec.inRange(distance)) {
            return false;
        }
        return !spec.requiresLineOfSight() || self.getSensing().hasLineOfSight(target);
    }

    public void onStart(DungeonMobEntity self, @Nullable LivingEntity target) {
    }

    public void onTelegraphTick(DungeonMobEntity self, @Nullable LivingEntity target, int elapsed) {
    }

    public abstract void onExecute(DungeonMobEntity self, @Nullable LivingEntity target);

    public void onExecuteTick(DungeonMobEntity self, @Nullable LivingEntity target, int elapsed) {
    }

    public void onEnd(DungeonMobEntity self, @Nullable LivingEntity target) {
    }

    public boolean tracksTargetWhileTelegraphing() {
        return true;
    }

    /**
     * When false, the controller stops navigation as the ability starts.
     */
    public boolean allowsMovement() {
        return false;
    }

    /**
     * Default passes damage through unchanged.
     */
    public float filterIncomingDamage(DungeonMobEntity self, DamageSource source, float amount) {
        return amount;
    }

    public void onOwnerTick(DungeonMobEntity self) {
    }
}
