/*
 * Deals repeated area damage around the caster, with particle and sound feedback. Telegraph reveal
 * frames draw an optional growing ring plus gathering particles, and a shockwave once progress
 * reaches the end. onExecute performs the first strike. When hitsDuringWindow is above one,
 * onExecuteTick adds more strikes at an even interval. swing counts the strikes in the current
 * cast, is reset in onStart, and shifts the effect phase and slash tilt of each strike.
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

/**
 * Melee ground smash: an area sweep centred on the caster, optionally repeated during the execute window.
 */
public class CleaveAbility extends MobAbility {

    private final double damageMultiplier;
    private final double radius;
    private final float knockback;
    private final int hitsDuringWindow;
    @Nullable private final ParticleOptions telegraphParticle;
    @Nullable private final ParticleOptions impactParticle;
    @Nullable private final SoundEvent impactSound;

    /**
     * Counts strikes in the current cast and drives the visual variation between successive
     * strikes.
     */
    private int swing;

    public CleaveAbility(AbilitySpec spec, double damageMultiplier, double radius, float knockback,
                         int hitsDuringWindow,
                         @Nullable ParticleOptions telegraphParticle,
                         @Nullable ParticleOptions impactParticle,
                         @Nullable SoundEvent impactSound) {
        super(spec);
        this.damageMultiplier = damageMultiplier;
        this.radius = radius;
        this.knockback = knockback;
        // Clamped to at least 1, so zero or negative values mean a single strike.
        this.hitsDuringWindow = Math.max(1, hitsDuringWindow);
        this.telegraphParticle = telegraphParticle;
        this.impactParticle = impactParticle;
        this.impactSound = impactSound;
    }

    @Override
    public void onStart(DungeonMobEntity self, @Nullable LivingEntity target) {
        swing = 0;
        // A quieter, higher-pitched play of the impact sound acts as the wind-up cue.
        if (impactSound != null) AbilityEffects.sound(self, impactSound, 0.5F, 1.5F);
    }

    @Override
    public void onTelegraphTick(DungeonMobEntity self, @Nullable LivingEntity target, int elapsed) {
        if (!AbilityEffects.isRevealFrame(elapsed, spec().telegraphTicks(), 6)) return;
        double progress = AbilityEffects.telegraphProgress(elapsed, spec().telegraphTicks(), 6);
        if (telegraphParticle != null) {
            AbilityEffects.telegraphRing(self, telegraphParticle, radius, progress, 20);
        }
        // Energy gathers toward the caster and, on the last frame, a shockwave marks the area
        // the sweep will cover.
        if (self.level() instanceof ServerLevel sl) {
            var batch = CombatFx.audience(sl, self.position());
            if (batch == null) return;
            CombatFx.gather(batch, self.position(), radius * 0.7, 3, progress, CombatFx.phase(self));
            // Treats progress of 0.999 or more as the final frame, leaving room for rounding.
            if (progress >= 0.999) CombatFx.shockwave(batch, self.position(), radius);
            batch.send();
        }
    }

    @Override
    public void onExecute(DungeonMobEntity self, @Nullable LivingEntity target) {
        strike(self);
    }

    @Override
    public void onExecuteTick(DungeonMobEntity self, @Nullable LivingEntity target, int elapsed) {
        if (hitsDuringWindow <= 1) return;
        // Splits the execute window evenly, in addition to the onExecute strike. For example, 20
        // execute ticks and 3 hits give an interval of 6, so a strike happens whenever elapsed is
        // a multiple of 6. Math.max keeps the interval at 1 when hits exceed ticks.
        int interval = Math.max(1, spec().executeTicks() / hitsDuringWindow);
        if (elapsed % interval == 0) strike(self);
    }

    /** Performs one sweeping AoE around the caster's current position. */
    private void strike(DungeonMobEntity self) {
        float damage = (float) (self.attackDamage() * damageMultiplier);
        AbilityEffects.damageAround(self, radius, damage, knockback);
        if (self.level() instanceof ServerLevel sl) {
            var batch = CombatFx.audience(sl, self.position());
            if (batch != null) {
                // Each swing shifts the phase by 0.9 so repeated impacts are not drawn
                // identically.
                double ph = CombatFx.phase(self) + swing * 0.9;
                CombatFx.impact(batch, self.position(), radius, impactParticle,
                        self.tier().isBossLike(), ph);
                // Successive swings tilt the slash to alternating sides.
                double side = swing == 0 ? 0.0 : (swing % 2 == 0 ? 0.45 : -0.45);
                // The first swing gets side 0, odd swings -0.45 and even swings 0.45. Slash length
                // is capped at 10, and width is 30% of the radius.
                CombatFx.slashFrom(batch, self, side,
                        Math.min(10.0, radius * 1.15), radius * 0.3);
                batch.send();
            }
        }
        // Incremented even when no audience batch exists, so the tilt alternation stays in step
        // with the actual strikes.
        swing++;
        if (impactSound != null) AbilityEffects.sound(self, impactSound, 1.0F, 1.0F);
    }
}
