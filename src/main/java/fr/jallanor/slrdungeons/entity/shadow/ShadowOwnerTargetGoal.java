package fr.jallanor.slrdungeons.entity.shadow;

import fr.jallanor.slrdungeons.army.ArmyOrders;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;

/** Targets what the owner last hit, or what last hit the owner when defending. */
public class ShadowOwnerTargetGoal extends TargetGoal {
    private final DungeonShadowEntity shadow;
    private final boolean defend;

    /** Ticks before the same target may be engaged again. */
    private static final long REPEAT_DELAY = 40L;

    private LivingEntity candidate, lastEngaged;
    /**
     * This value is only compared once start() has set it. Until then lastEngaged is null, and the
     * candidate here is never null.
     */
    private long lastEngagedAt = Long.MIN_VALUE;

    public ShadowOwnerTargetGoal(DungeonShadowEntity shadow, boolean defend) {
        super(shadow, false);
        this.shadow = shadow;
        this.defend = defend;
    }

    @Override
    public boolean canUse() {
        Player owner = owner();
        if (owner == null) return false;

        // A defending shadow answers whatever hurt the owner. Otherwise it joins whatever the
        // owner hurt.
        candidate = defend ? owner.getLastHurtByMob() : owner.getLastHurtMob();
        // Candidates more than 32 blocks from the owner are ignored.
        if (candidate == null || candidate.distanceToSqr(owner) > 32.0D * 32.0D) return false;

        // Don't re-engage the same target right after engaging it.
        if (candidate == lastEngaged && shadow.level().getGameTime() - lastEngagedAt < REPEAT_DELAY) return false;

        // A shadow never turns on its own owner.
        if (candidate instanceof Player victim && victim.getUUID().equals(shadow.ownerId())) return false;
        // The owner's own targeting rules must allow the candidate.
        if (owner instanceof ServerPlayer hunter && !ArmyOrders.validTarget(hunter, candidate)) return false;
        // The army's standing order decides whether this shadow may fight the candidate.
        if (!ArmyOrders.mayEngage(shadow, candidate, defend)) return false;
        return this.canAttack(candidate, TargetingConditions.DEFAULT);
    }

    @Override
    public void start() {
        this.mob.setTarget(candidate);
        lastEngaged = candidate;
        // The game time is recorded so the same target is skipped for REPEAT_DELAY ticks after
        // this.
        lastEngagedAt = shadow.level().getGameTime();
        super.start();
    }

    private Player owner() {
        UUID ownerId = shadow.ownerId();
        // Null when the owner is offline or in another level, and then the goal never starts.
        return ownerId == null ? null : shadow.level().getPlayerByUUID(ownerId);
    }
}
