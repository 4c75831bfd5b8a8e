/*
 * Sprays a fan-shaped area in front of the caster, damaging everything within range and half
 * angle, and can apply a status effect to each hit. Telegraph reveal frames scatter particles over
 * the fan and gather a glow at the mouth point. onExecute plays a slash, a shockwave and shards,
 * then sprays once. onExecuteTick sprays again every ticksBetweenHits ticks and redraws only the
 * fan on other even ticks. spray calls AbilityEffects.damageCone when there is no effect;
 * otherwise it calls sprayWithEffect, which repeats the cone test by hand so it can add the effect
 * after each landed hit.
 */
package fr.jallanor.slrdungeons.combat.ability.common;

import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.MobAbility;
import fr.jallanor.slrdungeons.combat.damage.AbilityEffects;
import fr.jallanor.slrdungeons.combat.fx.CombatFx;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.util.ParticleBatch;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Frontal cone: strikes every enemy inside the fan in front of the caster, repeating the hit
 * during the execute window.
 */
public class ConeAbility extends MobAbility {

    private final double damageMultiplier;
    private final double range;
    private final double halfAngleDegrees;
    private final float knockback;
    private final int ticksBetweenHits;
    @Nullable private final ParticleOptions sprayParticle;
    @Nullable private final SoundEvent sound;
    /**
     * When this field is non-null, spray uses sprayWithEffect instead of damageCone.
     */
    @Nullable private final MobEffectSpec effect;

    /** Optional payload — a status applied to everything the cone catches. */
    public record MobEffectSpec(Holder<MobEffect> effect, int durationTicks, int amplifier) {
        public static MobEffectSpec blindness(int durationTicks) {
            return new MobEffectSpec(MobEffects.BLINDNESS, durationTicks, 0);
        }
        public static MobEffectSpec slowness(int durationTicks, int amplifier) {
            return new MobEffectSpec(MobEffects.MOVEMENT_SLOWDOWN, durationTicks, amplifier);
        }
        public static MobEffectSpec poison(int durationTicks, int amplifier) {
            return new MobEffectSpec(MobEffects.POISON, durationTicks, amplifier);
        }
    }

    /**
     * @param halfAngleDegrees the cone's half width, in degrees (eg 25 for a 50° fan)
     */
    public ConeAbility(AbilitySpec spec, double damageMultiplier, double range, double halfAngleDegrees,
                       float knockback, int ticksBetweenHits,
                       @Nullable ParticleOptions sprayParticle, @Nullable SoundEvent sound,
                       @Nullable MobEffectSpec effect) {
        super(spec);
        this.damageMultiplier = damageMultiplier;
        this.range = range;
        this.halfAngleDegrees = halfAngleDegrees;
        this.knockback = knockback;
        // Clamped to at least 1 so the modulo in onExecuteTick never divides by zero.
        this.ticksBetweenHits = Math.max(1, ticksBetweenHits);
        this.sprayParticle = sprayParticle;
        this.sound = sound;
        this.effect = effect;
    }

    @Override
    public void onStart(DungeonMobEntity self, @Nullable LivingEntity target) {
        if (sound != null) AbilityEffects.sound(self, sound, 1.0F, 1.0F);
    }

    @Override
    public void onTelegraphTick(DungeonMobEntity self, @Nullable LivingEntity target, int elapsed) {
        if (AbilityEffects.isRevealFrame(elapsed, spec().telegraphTicks(), 5)) {
            // The fan plus a charging glow at the mouth.
            if (sprayParticle != null) drawFan(self);
            if (self.level() instanceof ServerLevel sl) {
                var batch = CombatFx.audience(sl, self.position());
                // A null audience ends this frame, but the fan drawn above has already been sent.
                if (batch == null) return;
                double t = AbilityEffects.telegraphProgress(elapsed, spec().telegraphTicks(), 5);
                CombatFx.gather(batch, mouth(self), 1.5, 3, t, CombatFx.phase(self));
                batch.send();
            }
        }
    }

    @Override
    public void onExecute(DungeonMobEntity self, @Nullable LivingEntity target) {
        if (self.level() instanceof ServerLevel sl) {
            var batch = CombatFx.audience(sl, self.position());
            if (batch != null) {
                double ph = CombatFx.phase(self);
                // A slash sweeps the fan, a shockwave rolls out, and shards burst from the mouth.
                CombatFx.slashFrom(batch, self, 0.0, Math.min(9.0, range * 0.7), range * 0.35);
                // The shockwave radius is half the range, capped at 4.
                CombatFx.shockwave(batch, self.position(), Math.min(range * 0.5, 4.0));
                CombatFx.shards(batch, mouth(self), 6, 0.3, 0.04, ph);
                batch.send();
            }
        }
        spray(self);
    }

    /** The caster's mouth — where the cone (and its telegraph) originates. */
    private Vec3 mouth(DungeonMobEntity self) {
        // With pitch 0 the mouth offset stays horizontal whatever the mob's head angle; the point
        // is 0.6 of the width forward and 0.75 of the height up.
        Vec3 forward = Vec3.directionFromRotation(0, self.getYRot()).normalize();
        return self.position()
                .add(forward.scale(self.getBbWidth() * 0.6))
                .add(0, self.getBbHeight() * 0.75, 0);
    }

    @Override
    public void onExecuteTick(DungeonMobEntity self, @Nullable LivingEntity target, int elapsed) {
        // For example, with ticksBetweenHits 4 the cone sprays when elapsed is 0, 4 or 8 and
        // redraws only the fan at 2, 6 or 10; odd ticks draw nothing.
        if (elapsed % ticksBetweenHits == 0) {
            spray(self);
        } else if (elapsed % 2 == 0) {
            drawFan(self);
        }
    }

    /** One wave of the cone: a visual fan + damage to every target inside it. */
    private void spray(DungeonMobEntity self) {
        drawFan(self);
        float damage = (float) (self.attackDamage() * damageMultiplier);
        boolean hit;
        // Any damageCone result above zero counts as a hit for the particles and sound below.
        if (effect == null) {
            hit = AbilityEffects.damageCone(self, range, halfAngleDegrees, damage, knockback) > 0;
        } else {
            hit = sprayWithEffect(self, damage);
        }
        if (hit && sprayParticle != null) {
            AbilityEffects.layeredBurst(self, sprayParticle, 8, 0.5, 0.08);
        }
        if (hit && sound != null) {
            // Pitch varies randomly between 0.85 and 1.05 for each wave.
            AbilityEffects.sound(self, sound, 0.6F, 0.85F + self.getRandom().nextFloat() * 0.2F);
        }
    }

    /** Hits everything in the cone and applies the status — deals manually to apply the effect. */
    private boolean sprayWithEffect(DungeonMobEntity self, float damage) {
        Vec3 forward = Vec3.directionFromRotation(0, self.getYRot()).normalize();
        // Both the forward vector and the direction to each entity are flattened to the horizontal
        // plane, so height differences do not move a target out of the cone.
        Vec3 flatForward = new Vec3(forward.x, 0, forward.z).normalize();
        // An entity is inside when the dot product of the unit directions is at least the cosine
        // of the half angle: for example, 25 degrees gives about 0.906.
        double cosHalf = Math.cos(Math.toRadians(halfAngleDegrees));
        double rangeSq = range * range;
        boolean hit = false;
        int index = 0;
        ParticleBatch sparks = null;
        // Candidates come from the bounding box inflated by range, and the squared-distance check
        // then trims the box corners to a sphere.
        for (LivingEntity entity : AbilityEffects.enemiesIn(
                self, self.getBoundingBox().inflate(range))) {
            if (entity.distanceToSqr(self) > rangeSq) continue;
            Vec3 toEntity = entity.position().subtract(self.position());
            // An entity at the caster's exact horizontal position gives a zero vector and a dot
            // product of 0, so it is skipped unless the half angle is at least 90 degrees.
            Vec3 flatTo = new Vec3(toEntity.x, 0, toEntity.z).normalize();
            if (flatForward.dot(flatTo) < cosHalf) continue;
            // Knockback, the status effect and the spark follow only when dealDamage reports
            // success.
            if (self.dealDamage(entity, damage)) {
                AbilityEffects.applyKnockback(self, entity, knockback);
                entity.addEffect(new MobEffectInstance(effect.effect(), effect.durationTicks(),
                        effect.amplifier(), false, true));
                hit = true;
                index++;
                // sparks starts null and is passed back through impactSpark; index counts landed
                // hits starting at 1. It is sent once after the loop if it is non-null.
                sparks = AbilityEffects.impactSpark(sparks, self, entity, index);
            }
        }
        if (sparks != null) sparks.send();
        return hit;
    }

    /** Scatters particles across the cone's arc at random distances — the read of the shape. */
    private void drawFan(DungeonMobEntity self) {
        if (sprayParticle == null) return;
        int samples = 8;
        // Outside a ServerLevel there is no batch, and the loop only computes points.
        ParticleBatch batch = self.level() instanceof ServerLevel sl
                ? ParticleBatch.broadcast(sl) : null;
        // Eight samples give nine points across the arc. Adding 90 to the yaw gives the cos/sin
        // angle that faces the same way as directionFromRotation. For example, a half angle of 25
        // makes the offsets run from -25 to +25 in steps of 6.25 degrees.
        for (int i = 0; i <= samples; i++) {
            // Spread samples across the cone's arc, from -half to +half.
            double angle = Math.toRadians(self.getYRot() + 90.0
                    + halfAngleDegrees * 2 * ((double) i / samples - 0.5));
            // Each sample sits at a random 35% to 100% of the range.
            double dist = range * (0.35 + self.getRandom().nextDouble() * 0.65);
            Vec3 point = self.position().add(
                    Math.cos(angle) * dist,
                    self.getBbHeight() * 0.5,
                    Math.sin(angle) * dist);
            if (batch != null) {
                AbilityEffects.burstAt(batch, point, sprayParticle, 1, 0.15, 0.01);
            }
        }
        if (batch != null) batch.send();
    }

    @Override
    public boolean tracksTargetWhileTelegraphing() {
        // The caster keeps turning toward its target as it winds the fan.
        return true;
    }
}
