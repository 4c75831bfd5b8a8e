package fr.jallanor.slrdungeons.entity.ai;

/**
 * AI lifecycle state of a mob. Drives goal gating: only {@link #IDLE} and
 * {@link #CHASE} allow free movement; attack/recovery/stun/phase-transition
 * lock the mob.
 */
public enum MobState {
    IDLE,
    CHASE,
    BASIC_ATTACK,
    SPECIAL_ATTACK,
    RECOVERY,
    STUNNED,
    PHASE_TRANSITION,
    DEAD;

    /**
     * Only IDLE and CHASE free the mob to move, so STUNNED and DEAD lock movement too.
     */
    public boolean allowsMovement() {
        return this == IDLE || this == CHASE;
    }

    public boolean allowsAbilitySelection() {
        return this == CHASE || this == IDLE;
    }

    public boolean isInterruptible() {
        return this != PHASE_TRANSITION && this != DEAD;
    }

    /**
     * STUNNED and DEAD are not busy even though they lock movement; only attacks, recovery and
     * phase transition are.
     */
    public boolean isBusy() {
        return this == BASIC_ATTACK || this == SPECIAL_ATTACK || this == RECOVERY
                || this == PHASE_TRANSITION;
    }
}
