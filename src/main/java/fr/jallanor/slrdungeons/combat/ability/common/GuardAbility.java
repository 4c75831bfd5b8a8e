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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * A shield with a fixed capacity between the creature and the hits it takes.
 * While capacity remains, all but a pass-through share of every hit from an
 * attacker is absorbed; the shield fades after its duration, and when it
 * breaks the creature is staggered.
 *
 * <p>The absorption lives in {@link #filterIncomingDamage}.
 */
public class GuardAbility extends MobAbility {
    private final float capacity;
    /** The share of each hit the shield cannot stop. */
    private final float passThrough;
    private final int durationTicks;
    private final int staggerTicks;
    @Nullable private final ParticleOptions shieldParticle;
    @Nullable private final SoundEvent raiseSound;
    @Nullable private final SoundEvent breakSound;
    private float remaining;
    private int ticksLeft;

    public GuardAbility(AbilitySpec spec, float capacity, float passThrough,
        int durationTicks, int staggerTicks,
        @Nullable ParticleOptions shieldParticle, @Nullable SoundEvent raiseSound,
        @Nullable SoundEvent breakSound) {
        super(spec);
        // At least 1, so shieldFraction never divides by zero and a raised shield always reads as
        // up.
        this.capacity = Math.max(1.0F, capacity);
        // Clamped to 0–1: 0 absorbs every hit in full, 1 lets everything through.
        this.passThrough = Math.min(1.0F, Math.max(0.0F, passThrough));
        // A raised shield lasts at least 20 ticks.
        this.durationTicks = Math.max(20, durationTicks);
        this.staggerTicks = Math.max(0, staggerTicks);
        this.shieldParticle = shieldParticle;
        this.raiseSound = raiseSound;
        this.breakSound = breakSound;
    }

    @Override
    public boolean canUse(DungeonMobEntity self, @Nullable LivingEntity target) {
        // One shield at a time, and only once the mob has lost some health
        if (remaining > 0.0F) {
            return false;
        }
        // Refuses at 95% health or more, e.g. a 40-health mob must be below 38.
        if (self.getHealth() >= self.getMaxHealth() * 0.95F) {
            return false;
        }
        return super.canUse(self, target);
    }

    @Override
    public void onStart(DungeonMobEntity self, @Nullable LivingEntity target) {
        if (raiseSound != null) {
            AbilityEffects.sound(self, raiseSound, 1.4F, 1.1F);
        }
    }

    @Override
    public void onExecute(DungeonMobEntity self, @Nullable LivingEntity target) {
        remaining = capacity;
        ticksLeft = durationTicks;
        if (self.level() instanceof ServerLevel level) {
            ParticleBatch batch = CombatFx.audience(level, self.position());
            if (batch != null) {
                // Cinematic: runes, a shockwave and an aftermath around the caster
                // as the shield goes up.
                CombatFx.runeCircle(batch, self.position(), 1.6, 6, CombatFx.phase(self));
                CombatFx.shockwave(batch, self.position(), 2.4);
                CombatFx.aftermath(batch, self.position(), 1.6, 8);
                batch.send();
            }
        }
        if (shieldParticle != null) {
            AbilityEffects.burst(self, shieldParticle, 40, 0.9, 0.05);
        }
    }

    @Override
    public float filterIncomingDamage(DungeonMobEntity self, DamageSource source, float amount) {
        // A down shield, a non-positive amount, or damage with no attacker entity passes through
        // untouched.
        if (remaining <= 0.0F || amount <= 0.0F || source.getEntity() == null) {
            return amount;
        }
        // Only hits with an attacker behind them are absorbed
        float leak = amount * passThrough;
        float absorbed = amount - leak;
        remaining -= absorbed;
        if (shieldParticle != null) {
            AbilityEffects.burst(self, shieldParticle, 6, 0.6, 0.02);
        }
        if (remaining <= 0.0F) {
            shatter(self);
        }
        return leak;
    }

    @Override
    public void onOwnerTick(DungeonMobEntity self) {
        if (remaining <= 0.0F) {
            return;
        }
        // Running out of time only lowers the shield; the break sound, the burst and the stagger
        // belong to shatter().
        if (--ticksLeft <= 0) {
            remaining = 0.0F;
            ticksLeft = 0;
            return;
        }
        // A faint shimmer every 6 ticks while the shield holds.
        if (shieldParticle != null && ticksLeft % 6 == 0) {
            AbilityEffects.burst(self, shieldParticle, 2, 0.7, 0.0);
        }
    }

    private void shatter(DungeonMobEntity self) {
        // Cleared first so shielded() is already false while the break effects play.
        remaining = 0.0F;
        ticksLeft = 0;
        if (self.level() instanceof ServerLevel level) {
            ParticleBatch batch = CombatFx.audience(level, self.position());
            if (batch != null) {
                CombatFx.impact(batch, self.position().add(0.0, self.getBbHeight() * 0.4, 0.0),
                    2.6, shieldParticle, true, CombatFx.phase(self));
                batch.send();
            }
        }
        if (breakSound != null) {
            AbilityEffects.sound(self, breakSound, 1.8F, 0.8F);
        }
        if (shieldParticle != null) {
            AbilityEffects.burst(self, shieldParticle, 60, 1.2, 0.25);
            AbilityEffects.layeredBurst(self, shieldParticle, 24, 1.0, 0.24);
        }
        if (staggerTicks > 0) {
            // Stagger: slowed, weakened and unable to use abilities for a while
            self.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, staggerTicks, 2, false, true));
            self.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, staggerTicks, 1, false, true));
            self.abilityController().pauseAll(staggerTicks);
        }
    }

    /** Whether the shield is currently up. */
    public boolean shielded() {
        return remaining > 0.0F;
    }

    /** The remaining shield as a fraction of its capacity. */
    public float shieldFraction() {
        // Negative leftovers from the breaking hit are floored, so the fraction stays between 0
        // and 1.
        return Math.max(0.0F, remaining) / capacity;
    }

    @Override
    public boolean allowsMovement() {
        return true;
    }
}
