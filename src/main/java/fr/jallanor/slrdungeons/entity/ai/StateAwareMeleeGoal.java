package fr.jallanor.slrdungeons.entity.ai;

import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;

import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;

/**
 * Melee chase goal that yields to {@link DungeonMobEntity#movementLocked()}.
 * Both canUse() and canContinueToUse() are gated, so the goal neither starts
 * nor keeps running while the mob's movement is locked.
 */
public class StateAwareMeleeGoal extends MeleeAttackGoal {

    private final DungeonMobEntity owner;

    public StateAwareMeleeGoal(DungeonMobEntity owner, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        super(owner, speedModifier, followingTargetEvenIfNotSeen);
        this.owner = owner;
    }

    @Override
    public boolean canUse() {
        // The lock is tested first, so the parent's start checks are never run while movement is
        // locked.
        return !owner.movementLocked() && super.canUse();
    }

    @Override
    public boolean canContinueToUse() {
        // Re-tested while running, so a chase already under way stops as soon as the mob's
        // movement becomes locked.
        return !owner.movementLocked() && super.canContinueToUse();
    }
}
