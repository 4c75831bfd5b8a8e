package fr.jallanor.slrdungeons.entity.ai;

import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;

import net.minecraft.world.entity.ai.goal.RandomStrollGoal;

/**
 * Ambient stroll that defers while the mob's movement is locked, so it stops
 * walking and stands ready.
 */
public class StateAwareStrollGoal extends RandomStrollGoal {

    private final DungeonMobEntity owner;

    public StateAwareStrollGoal(DungeonMobEntity owner, double speedModifier, int interval) {
        super(owner, speedModifier, interval);
        this.owner = owner;
    }

    @Override
    public boolean canUse() {
        // The lock is tested first, so the parent's start checks are skipped while locked.
        return !owner.movementLocked() && super.canUse();
    }

    @Override
    public boolean canContinueToUse() {
        // Re-tested while running, so a walk in progress is dropped the moment movement locks.
        return !owner.movementLocked() && super.canContinueToUse();
    }
}
