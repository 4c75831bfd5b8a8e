/*
 * Drives a mob through a telegraphed jump whose landing point keeps following the target, then
 * deals area damage where the mob comes down. onStart clears the airborne and landed flags and
 * seeds the destination. Each telegraph tick refreshes the destination and draws markers that grow
 * over time. onExecute launches the mob, execute ticks watch for touchdown, and onEnd forces the
 * impact if no touchdown was seen. The landed flag is shared by onExecuteTick and onEnd, so impact
 * runs at most once per cast.
 */
package fr.jallanor.slrdungeons.combat.ability.common;

import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.MobAbility;
import fr.jallanor.slrdungeons.combat.damage.AbilityEffects;
import fr.jallanor.slrdungeons.combat.fx.CombatFx;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.util.ParticleBatch;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A leap onto the target's spot followed by an area impact on landing. The
 * destination is re-marked every telegraph tick, so the leap goes where the
 * target is when it executes.
 */
public class LeapAbility extends MobAbility {

    private final double damageMultiplier;
    private final double impactRadius;
    private final double lift;
    private final float knockback;
    private final @Nullable ParticleOptions markerParticle;
    private final @Nullable ParticleOptions impactParticle;
    private final @Nullable SoundEvent leapSound;
    private final @Nullable SoundEvent impactSound;

    /**
     * Overwritten in onStart and on every telegraph tick that has a target, so the zero default is
     * never used for a leap.
     */
    private Vec3 destination = Vec3.ZERO;
    /**
     * Set once the jump impulse is applied; landing checks are ignored until then.
     */
    private boolean airborne;
    /**
     * Set by impact() and checked by onExecuteTick and onEnd so the area damage is dealt once per
     * cast.
     */
    private boolean landed;

    public LeapAbility(AbilitySpec spec, double damageMultiplier, double impactRadius, double lift,
            float knockback, @Nullable ParticleOptions markerParticle,
            @Nullable ParticleOptions impactParticle, @Nullable SoundEvent leapSound,
            @Nullable SoundEvent impactSound) {
        super(spec);
        this.damageMultiplier = damageMultiplier;
        this.impactRadius = impactRadius;
        this.lift = lift;
        this.knockback = knockback;
        this.markerParticle = markerParticle;
        this.impactParticle = impactParticle;
        this.leapSound = leapSound;
        this.impactSound = impactSound;
    }

    @Override
    public void onStart(DungeonMobEntity self, @Nullable LivingEntity target) {
        airborne = false;
        landed = false;
        // With no target the mob aims at its own spot, so a target-less leap comes down roughly
        // where it started.
        destination = target == null ? self.position() : target.position();
    }

    @Override
    public void onTelegraphTick(DungeonMobEntity self, @Nullable LivingEntity target, int tick) {
        if (target != null) {
            destination = target.position();
        }
        if (markerParticle != null) {
            // Fraction of the telegraph elapsed; the max(1, ...) avoids a division by zero when
            // telegraphTicks is 0. At tick 10 of 20 progress is 0.5, giving 4 + 8 * 0.5 = 8 marker
            // particles.
            double progress = (double) tick / Math.max(1, spec().telegraphTicks());
            AbilityEffects.burstAt(self, destination.add(0, 0.1, 0), markerParticle, (int) (4.0 + 8.0 * progress),
                    impactRadius * 0.4, 0);
        }
        // The heavier shockwave and gather effects only run on frames chosen by
        // AbilityEffects.isRevealFrame (period argument 4), and only on the server level.
        if (AbilityEffects.isRevealFrame(tick, spec().telegraphTicks(), 4)
                && self.level() instanceof ServerLevel level) {
            ParticleBatch batch = CombatFx.audience(level, destination);
            // Without a particle audience the tick ends here; the destination was already updated
            // above.
            if (batch == null) {
                return;
            }
            double progress = AbilityEffects.telegraphProgress(tick, spec().telegraphTicks(), 4);
            // The shockwave expands with progress but never drops below 35% of the impact radius:
            // radius 4 at progress 0.2 draws 4 * 0.35 = 1.4, not 0.8.
            CombatFx.shockwave(batch, destination, impactRadius * Math.max(0.35, progress));
            CombatFx.gather(batch, destination, impactRadius * 0.8, 3, progress, CombatFx.phase(self));
            batch.send();
        }
    }

    @Override
    public void onExecute(DungeonMobEntity self, @Nullable LivingEntity target) {
        // Jumps to the last destination recorded during the telegraph, or to the onStart position
        // if no target was ever seen.
        AbilityEffects.leapTo(self, destination, lift);
        airborne = true;
        if (leapSound != null) {
            AbilityEffects.sound(self, leapSound, 1.0f, 1.1f);
        }
    }

    @Override
    public void onExecuteTick(DungeonMobEntity self, @Nullable LivingEntity target, int tick) {
        // Once the impact has fired, markers and landing checks stop for the rest of the window.
        if (landed) {
            return;
        }
        if (markerParticle != null) {
            AbilityEffects.burstAt(self, destination.add(0, 0.1, 0), markerParticle, 6, impactRadius * 0.4, 0);
        }
        // Give the leap a few ticks to leave the ground before checking for landing.
        if (airborne && self.onGround() && tick > 2) {
            impact(self);
        }
    }

    @Override
    public void onEnd(DungeonMobEntity self, @Nullable LivingEntity target) {
        // Fallback for a mob that never touches ground after tick 2 within the execute window, so
        // every cast still deals its impact.
        if (!landed) {
            impact(self);
        }
    }

    private void impact(DungeonMobEntity self) {
        landed = true;
        // Damage is the mob's attack damage scaled by damageMultiplier (6 * 1.5 = 9). Damage and
        // effects use the mob's current position, not the stored destination.
        AbilityEffects.damageAround(self, impactRadius, (float) (self.attackDamage() * damageMultiplier), knockback);
        if (self.level() instanceof ServerLevel level) {
            ParticleBatch batch = CombatFx.audience(level, self.position());
            if (batch != null) {
                CombatFx.impact(batch, self.position(), impactRadius, impactParticle, true, CombatFx.phase(self));
                batch.send();
            }
        }
        if (impactSound != null) {
            AbilityEffects.sound(self, impactSound, 1.2f, 0.9f);
        }
    }

    @Override
    public boolean allowsMovement() {
        return true;
    }
}
