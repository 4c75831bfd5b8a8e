/*
 * Makes a dungeon mob fire a single-target ranged bolt through the MobAbility hooks onStart,
 * onTelegraphTick and onExecute. onStart plays the optional cast sound. Even telegraph ticks draw
 * a thin particle beam toward the target, and reveal frames add a gathering effect and a rune
 * circle at hand height. onExecute checks line of sight and draws a denser beam. It then deals
 * damage scaled from the caster's attack damage, and only when that damage lands does it play
 * strike effects and apply the optional status effect.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Instant bolt: a particle line is drawn from the caster to the target during the telegraph, then
 * on the strike the target is damaged, optionally receiving a status effect. Hits a single target.
 */
public class BoltAbility extends MobAbility {

    /**
     * Multiplies self.attackDamage() on execute: for example, 10 attack damage with a multiplier
     * of 1.5 gives 15 damage.
     */
    private final double damageMultiplier;
    private final ParticleOptions beamParticle;
    @Nullable private final SoundEvent castSound;
    /**
     * The status effect is applied only on a landed hit, and only when this field is non-null and
     * effectDurationTicks is above zero.
     */
    @Nullable private final Holder<MobEffect> effect;
    private final int effectDurationTicks;
    private final int effectAmplifier;

    /** Bolt with no status effect. */
    public BoltAbility(AbilitySpec spec, double damageMultiplier, ParticleOptions beamParticle,
                       @Nullable SoundEvent castSound) {
        // A null effect and a zero duration both disable the status branch in onExecute.
        this(spec, damageMultiplier, beamParticle, castSound, null, 0, 0);
    }

    public BoltAbility(AbilitySpec spec, double damageMultiplier, ParticleOptions beamParticle,
                       @Nullable SoundEvent castSound, @Nullable Holder<MobEffect> effect,
                       int effectDurationTicks, int effectAmplifier) {
        super(spec);
        this.damageMultiplier = damageMultiplier;
        this.beamParticle = beamParticle;
        this.castSound = castSound;
        this.effect = effect;
        this.effectDurationTicks = effectDurationTicks;
        this.effectAmplifier = effectAmplifier;
    }

    @Override
    public void onStart(DungeonMobEntity self, @Nullable LivingEntity target) {
        if (castSound != null) AbilityEffects.sound(self, castSound, 1.0F, 1.2F);
    }

    @Override
    public void onTelegraphTick(DungeonMobEntity self, @Nullable LivingEntity target, int elapsed) {
        // Slim beam every other tick.
        if (target != null && elapsed % 2 == 0) {
            // Density 4 gives five points, and speed 0 keeps the telegraph particles in place.
            drawBeam(self, target, 4, 0.0);
            // Energy gathers in the hands and a rune circle forms on the reveal frames.
            if (AbilityEffects.isRevealFrame(elapsed, spec().telegraphTicks(), 4)
                    && self.level() instanceof ServerLevel sl) {
                // A null audience ends this reveal frame early, but the beam drawn above has
                // already been sent.
                var batch = CombatFx.audience(sl, self.position());
                if (batch == null) return;
                double t = AbilityEffects.telegraphProgress(elapsed, spec().telegraphTicks(), 4);
                // The hands point sits at 60% of the caster's bounding-box height.
                Vec3 hands = self.position().add(0, self.getBbHeight() * 0.6, 0);
                CombatFx.gather(batch, hands, 1.3, 3, t, CombatFx.phase(self));
                CombatFx.runeCircle(batch, hands, 0.6, 3, CombatFx.phase(self));
                batch.send();
            }
        }
    }

    @Override
    public void onExecute(DungeonMobEntity self, @Nullable LivingEntity target) {
        if (target == null) return;
        // Without line of sight the bolt fizzles: a sparser beam with more particle speed is drawn
        // and no damage is dealt.
        if (!self.getSensing().hasLineOfSight(target)) {
            drawBeam(self, target, 10, 0.05);
            return;
        }
        drawBeam(self, target, 18, 0.02);
        float damage = (float) (self.attackDamage() * damageMultiplier);
        // Returns when dealDamage reports failure, so the strike particles, the second sound and
        // the status effect follow only a hit.
        if (!self.dealDamage(target, damage)) return;

        // The impact point is the target's mid-height, matching the end point of the beam in
        // drawBeam.
        Vec3 hit = target.position().add(0, target.getBbHeight() * 0.5, 0);
        if (self.level() instanceof ServerLevel sl) {
            var batch = CombatFx.audience(sl, hit);
            if (batch != null) {
                CombatFx.strike(batch, target, beamParticle, true, CombatFx.phase(self));
                batch.send();
            }
        }
        AbilityEffects.layeredBurstAt(self, hit, beamParticle, 10, 0.35, 0.12);
        // This play is louder and lower-pitched than the cast sound in onStart.
        if (castSound != null) AbilityEffects.sound(self, castSound, 1.2F, 0.8F);
        if (effect != null && effectDurationTicks > 0) {
            // The two booleans mark the effect as not ambient and with visible particles.
            target.addEffect(new MobEffectInstance(effect, effectDurationTicks, effectAmplifier, false, true));
        }
    }

    /** Draws a particle line from the caster to the target ({@code density} points). */
    private void drawBeam(DungeonMobEntity self, LivingEntity target, int density, double speed) {
        // Density is a segment count, so density + 1 points are emitted, including both ends;
        // Math.max avoids a division by zero when density is 0. For example, density 4 makes step
        // a quarter of the vector and places points for i = 0 to 4.
        if (!(self.level() instanceof ServerLevel sl)) return;
        // The beam runs from 70% of the caster's height to 50% of the target's height.
        Vec3 from = self.position().add(0, self.getBbHeight() * 0.7, 0);
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0);
        Vec3 step = to.subtract(from).scale(1.0 / Math.max(1, density));
        ParticleBatch batch = ParticleBatch.broadcast(sl);
        for (int i = 0; i <= density; i++) {
            AbilityEffects.burstAt(batch, from.add(step.scale(i)), beamParticle, 1, 0.05, speed);
        }
        batch.send();
    }
}
