/*
 * Builds up with a growing ring and inward-gathering particles on the telegraph's reveal frames.
 * On execution it damages and knocks back enemies around the caster, then buffs nearby allies.
 * onExecute sets the order: damage first, then the visuals and sound, then rallyAllies.
 * rallyAllies passes nearby dungeon mobs through sameSide before granting speed and strength.
 * Every field is final and set in the constructor, so one cast leaves nothing behind for the next.
 */
package fr.jallanor.slrdungeons.combat.ability.common;

import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.MobAbility;
import fr.jallanor.slrdungeons.combat.damage.AbilityEffects;
import fr.jallanor.slrdungeons.combat.fx.CombatFx;
import fr.jallanor.slrdungeons.endgame.monarch.NationalHunters;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.ParticleBatch;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/**
 * A presence cast outward: damage and knockback around the caster, plus
 * speed and strength buffs for allies standing close by.
 */
public class HowlAbility extends MobAbility {
    private final double radius;
    private final double damageMultiplier;
    private final float knockback;
    private final int buffDurationTicks;
    private final int buffAmplifier;
    private final double allyRadius;
    @Nullable private final ParticleOptions waveParticle;
    @Nullable private final SoundEvent howlSound;

    public HowlAbility(AbilitySpec spec, double radius, double damageMultiplier, float knockback,
        int buffDurationTicks, int buffAmplifier, double allyRadius,
        @Nullable ParticleOptions waveParticle, @Nullable SoundEvent howlSound) {
        super(spec);
        this.radius = radius;
        this.damageMultiplier = damageMultiplier;
        this.knockback = knockback;
        this.buffDurationTicks = buffDurationTicks;
        this.buffAmplifier = buffAmplifier;
        this.allyRadius = allyRadius;
        this.waveParticle = waveParticle;
        this.howlSound = howlSound;
    }

    @Override
    public void onStart(DungeonMobEntity self, @Nullable LivingEntity target) {
        if (howlSound != null) {
            AbilityEffects.sound(self, howlSound, 2.0F, 0.85F);
        }
    }

    @Override
    public void onTelegraphTick(DungeonMobEntity self, @Nullable LivingEntity target, int elapsed) {
        // Only reveal frames draw anything; every other telegraph tick returns at once.
        if (!AbilityEffects.isRevealFrame(elapsed, spec().telegraphTicks(), 6)) {
            return;
        }
        double progress = AbilityEffects.telegraphProgress(elapsed, spec().telegraphTicks(), 6);
        if (waveParticle != null) {
            // progress grows the ring toward the full damage radius as the telegraph runs.
            AbilityEffects.telegraphRing(self, waveParticle, radius, progress, 16);
        }
        if (self.level() instanceof ServerLevel level) {
            // Cinematic: energy gathering inward toward the caster.
            ParticleBatch batch = CombatFx.audience(level, self.position());
            if (batch == null) {
                return;
            }
            // Energy gathers toward a point at 30 percent of the caster's height, drawn over half
            // the damage radius.
            CombatFx.gather(batch, self.position().add(0.0, self.getBbHeight() * 0.3, 0.0),
                radius * 0.5, 4, progress, CombatFx.phase(self));
            batch.send();
        }
    }

    @Override
    public void onExecute(DungeonMobEntity self, @Nullable LivingEntity target) {
        // Attack damage times the multiplier, e.g. 6 times 1.5 gives 9, is dealt together with the
        // knockback by damageAround.
        float damage = (float)(self.attackDamage() * damageMultiplier);
        AbilityEffects.damageAround(self, radius, damage, knockback);
        // Cinematic: an impact over the area just hit.
        if (self.level() instanceof ServerLevel level) {
            ParticleBatch batch = CombatFx.audience(level, self.position());
            if (batch != null) {
                CombatFx.impact(batch, self.position(), radius, waveParticle, true, CombatFx.phase(self));
                batch.send();
            }
        }
        AbilityEffects.sound(self, ModSounds.FX_SHOCKWAVE.value(), 1.3F, 0.9F);
        rallyAllies(self);
    }

    private void rallyAllies(DungeonMobEntity self) {
        // A duration of zero or less turns off the rally, but the damage has already been dealt.
        if (buffDurationTicks <= 0) {
            return;
        }
        // The box is only a coarse query; the squared-distance check below trims it to a sphere
        // around the caster's position, which the inflated bounding box fully contains.
        AABB box = self.getBoundingBox().inflate(allyRadius);
        double radiusSqr = allyRadius * allyRadius;
        for (DungeonMobEntity ally : self.level().getEntitiesOfClass(DungeonMobEntity.class, box)) {
            // The caster never buffs itself, and dead mobs are skipped.
            if (ally == self || !ally.isAlive() || ally.distanceToSqr(self) > radiusSqr) {
                continue;
            }
            if (!sameSide(self, ally)) {
                continue;
            }
            // Both buffs share the same duration and amplifier, where amplifier 0 is level I; the
            // false and true flags make them non-ambient with visible particles.
            ally.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, buffDurationTicks, buffAmplifier, false, true));
            ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, buffDurationTicks, buffAmplifier, false, true));
        }
    }

    /**
     * Rallies stop at your own side: shadows only answer shadows of the same
     * owner, and other mobs only answer mobs with the same ally standing.
     */
    private static boolean sameSide(DungeonMobEntity self, DungeonMobEntity other) {
        boolean soldier = self instanceof DungeonShadowEntity;
        // A shadow and a non-shadow are never on the same side.
        if (soldier != other instanceof DungeonShadowEntity) {
            return false;
        }
        if (soldier) {
            // With Objects.equals, two shadows that both have no owner count as one side.
            return Objects.equals(((DungeonShadowEntity)self).ownerId(),
                ((DungeonShadowEntity)other).ownerId());
        }
        // Two mobs that are both not allies also count as one side, so non-allied mobs rally each
        // other.
        return NationalHunters.isAlly(self) == NationalHunters.isAlly(other);
    }
}
