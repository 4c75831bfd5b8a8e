/*
 * Makes a mob lunge at its target and hit whatever stands in front of it while it moves. onStart
 * plays the start sound and applies a small launchToward impulse. Telegraph ticks draw a ring,
 * periodically gather particles, and keep the mob facing the target's feet. onExecute fixes a
 * horizontal direction and sets the dash velocity. Every execute tick then tries a frontal hit and
 * adds slash effects only when something was struck. The fixed yaw from the telegraph determines
 * where those frontal hits and effects are placed.
 */
package fr.jallanor.slrdungeons.combat.ability.common;

import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.MobAbility;
import fr.jallanor.slrdungeons.combat.damage.AbilityEffects;
import fr.jallanor.slrdungeons.combat.fx.CombatFx;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.ParticleBatch;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A lunge toward the target that damages whatever is in front of the mob
 * while it moves. The direction is committed when the lunge executes.
 */
public class LungeAbility extends MobAbility {

    private final double damageMultiplier;
    private final double speed;
    private final double lift;
    private final double reach;
    private final float knockback;
    private final @Nullable ParticleOptions telegraphParticle;
    private final @Nullable SoundEvent startSound;
    /**
     * Written only in onExecute; a zero vector means no dash velocity is applied.
     */
    private Vec3 committedDirection = Vec3.ZERO;

    public LungeAbility(AbilitySpec spec, double damageMultiplier, double speed, double lift,
            double reach, float knockback, @Nullable ParticleOptions telegraphParticle,
            @Nullable SoundEvent startSound) {
        super(spec);
        this.damageMultiplier = damageMultiplier;
        this.speed = speed;
        this.lift = lift;
        this.reach = reach;
        this.knockback = knockback;
        this.telegraphParticle = telegraphParticle;
        this.startSound = startSound;
    }

    @Override
    public boolean tracksTargetWhileTelegraphing() {
        return true;
    }

    @Override
    public void onStart(DungeonMobEntity self, @Nullable LivingEntity target) {
        if (startSound != null) {
            AbilityEffects.sound(self, startSound, 1.0f, 1.0f);
        }
        if (target != null) {
            AbilityEffects.launchToward(self, target, -0.18, 0.05);
        }
    }

    @Override
    public void onTelegraphTick(DungeonMobEntity self, @Nullable LivingEntity target, int tick) {
        if (telegraphParticle != null) {
            // Same elapsed fraction as the leap marker; max(1, ...) guards against a zero-length
            // telegraph.
            double progress = (double) tick / Math.max(1, spec().telegraphTicks());
            AbilityEffects.telegraphRing(self, telegraphParticle, 1.4, progress, 8);
        }
        // The gather effect only runs on reveal frames with period argument 3, and only on the
        // server level.
        if (AbilityEffects.isRevealFrame(tick, spec().telegraphTicks(), 3)
                && self.level() instanceof ServerLevel level) {
            ParticleBatch batch = CombatFx.audience(level, self.position());
            if (batch != null) {
                double progress = AbilityEffects.telegraphProgress(tick, spec().telegraphTicks(), 3);
                // Particles gather a quarter of the way up the mob's bounding box.
                CombatFx.gather(batch, self.position().add(0, self.getBbHeight() * 0.25, 0), 1.6, 3, progress,
                        CombatFx.phase(self));
                batch.send();
            }
        }
        if (target != null) {
            // Keeping the yaw aimed at the target matters because onExecuteTick places its hit and
            // slash along getYRot.
            self.lookAt(EntityAnchorArgument.Anchor.FEET, target.position());
        }
    }

    @Override
    public void onExecute(DungeonMobEntity self, @Nullable LivingEntity target) {
        if (target != null) {
            // Only the horizontal offset is used, so the dash stays level and lift alone sets
            // vertical speed.
            Vec3 to = target.position().subtract(self.position());
            Vec3 flat = new Vec3(to.x, 0, to.z);
            // Offsets shorter than 0.01 blocks (squared length under 1e-4) become zero instead of
            // being normalised. A target 3 east and 4 south gives the direction (0.6, 0, 0.8).
            committedDirection = flat.lengthSqr() < 1.0E-4 ? Vec3.ZERO : flat.normalize();
        }
        if (committedDirection.lengthSqr() > 0) {
            // With speed 1.2 the example direction becomes velocity (0.72, lift, 0.96).
            self.setDeltaMovement(committedDirection.x * speed, lift, committedDirection.z * speed);
            // Flags the velocity change as an impulse on the entity.
            self.hasImpulse = true;
        }
    }

    @Override
    public void onExecuteTick(DungeonMobEntity self, @Nullable LivingEntity target, int tick) {
        // Damage is recomputed and applied on every execute tick, so a target that stays in front
        // can be hit more than once during the lunge.
        float damage = (float) (self.attackDamage() * damageMultiplier);
        int hit = AbilityEffects.damageInFront(self, reach, 1.2, damage, knockback);
        // damageInFront returns how many entities were hit; with none, no effects or sound play.
        if (hit <= 0) {
            return;
        }
        // Mark the point of impact in front of the mob with a slash and a burst.
        Vec3 aim = Vec3.directionFromRotation(0, self.getYRot()).normalize();
        // The effect point is half the reach ahead of the mob at half its height: with reach 3 it
        // sits 1.5 blocks forward.
        Vec3 impact = self.position().add(aim.scale(reach * 0.5)).add(0, self.getBbHeight() * 0.5, 0);
        // Falls back to crit particles when no telegraph particle was configured.
        ParticleOptions fx = telegraphParticle != null ? telegraphParticle : ParticleTypes.CRIT;
        if (self.level() instanceof ServerLevel level) {
            ParticleBatch batch = CombatFx.audience(level, impact);
            if (batch != null) {
                // The slash width is 1.6 times the mob's width, but at least 1.2, so small mobs
                // still show a visible arc.
                CombatFx.slash(batch, impact, Math.toRadians(self.getYRot()), 1.35,
                        Math.max(1.2, self.getBbWidth() * 1.6));
                CombatFx.shards(batch, impact, 4, 0.16, 0.05, CombatFx.phase(self));
                batch.send();
            }
        }
        AbilityEffects.layeredBurstAt(self, impact, fx, 10, 0.4, 0.16);
        AbilityEffects.sound(self, ModSounds.FX_SWEEP.get(), 1.0f, 0.9f);
    }

    @Override
    public boolean allowsMovement() {
        return true;
    }
}
