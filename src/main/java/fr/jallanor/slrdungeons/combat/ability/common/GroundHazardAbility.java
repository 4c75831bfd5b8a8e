/*
 * Recomputes where the pool goes on every telegraph tick, so the growing warning ring follows the
 * target. It then fixes the centre at execution and damages everyone within the horizontal radius,
 * once straight away and again on each pulse. placement chooses the spot, ring draws outlines and
 * scorch deals damage around the stored centre. onExecute sets that centre and onExecuteTick
 * reuses it, so onExecute must come first; before that the centre is the world origin.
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Telegraphs a pool near the target, which then scorches everyone inside it
 * on execution and again at every damage interval while it lasts.
 *
 * <p>The pool is placed on the target, but never farther from the caster
 * than the lead range along the line between them.
 */
public class GroundHazardAbility extends MobAbility {
    private final double radius;
    private final double damageMultiplier;
    private final int damageIntervalTicks;
    private final double targetLeadRange;
    @Nullable private final ParticleOptions groundParticle;
    @Nullable private final SoundEvent castSound;
    @Nullable private final SoundEvent pulseSound;
    private Vec3 centre = Vec3.ZERO;

    public GroundHazardAbility(AbilitySpec spec, double radius, double damageMultiplier,
        int damageIntervalTicks, double targetLeadRange,
        @Nullable ParticleOptions groundParticle, @Nullable SoundEvent castSound,
        @Nullable SoundEvent pulseSound) {
        super(spec);
        this.radius = radius;
        this.damageMultiplier = damageMultiplier;
        // Clamped to at least 1 so the modulo in onExecuteTick never divides by zero; a value of 0
        // or less becomes a pulse every tick.
        this.damageIntervalTicks = Math.max(1, damageIntervalTicks);
        this.targetLeadRange = targetLeadRange;
        this.groundParticle = groundParticle;
        this.castSound = castSound;
        this.pulseSound = pulseSound;
    }

    @Override
    public void onStart(DungeonMobEntity self, @Nullable LivingEntity target) {
        if (castSound != null) {
            AbilityEffects.sound(self, castSound, 1.6F, 0.7F);
        }
    }

    @Override
    public void onTelegraphTick(DungeonMobEntity self, @Nullable LivingEntity target, int elapsed) {
        // Recomputed each tick so the warning tracks a moving target; only onExecute fixes the
        // spot.
        Vec3 predicted = placement(self, target);
        if (groundParticle != null) {
            // The ring grows from nothing to full radius over the telegraph: with 20 telegraph
            // ticks, elapsed 10 draws it at half radius. The max guards against a zero telegraph
            // length.
            double progress = (double)elapsed / Math.max(1, spec().telegraphTicks());
            ring(self, predicted, radius * progress, 12);
        }
        if (AbilityEffects.isRevealFrame(elapsed, spec().telegraphTicks(), 4)
            && self.level() instanceof ServerLevel level) {
            // Cinematic reveal: a rune circle plus inward-gathering energy
            // over the predicted pool.
            ParticleBatch batch = CombatFx.audience(level, predicted);
            // Without an audience, only the cinematic layer is skipped for this tick; the ring
            // above was already sent.
            if (batch == null) {
                return;
            }
            double progress = AbilityEffects.telegraphProgress(elapsed, spec().telegraphTicks(), 4);
            CombatFx.runeCircle(batch, predicted, radius, 6, CombatFx.phase(self));
            CombatFx.gather(batch, predicted, radius * 0.8, 3, progress, CombatFx.phase(self));
            batch.send();
        }
    }

    @Override
    public void onExecute(DungeonMobEntity self, @Nullable LivingEntity target) {
        centre = placement(self, target);
        ring(self, centre, radius, 28);
        if (self.level() instanceof ServerLevel level) {
            ParticleBatch batch = CombatFx.audience(level, centre);
            if (batch != null) {
                CombatFx.impact(batch, centre, radius, groundParticle, true, CombatFx.phase(self));
                // A smaller rune circle at 0.6 of the radius, with its phase shifted by half,
                // layered over the impact.
                CombatFx.runeCircle(batch, centre, radius * 0.6, 6, CombatFx.phase(self) + 0.5);
                batch.send();
            }
        }
        // The first hit lands on the execution tick itself, before any pulse.
        scorch(self);
    }

    @Override
    public void onExecuteTick(DungeonMobEntity self, @Nullable LivingEntity target, int elapsed) {
        // The outline is refreshed every fourth tick with 10 points, lighter than the 28-point
        // ring drawn at execution.
        if (elapsed % 4 == 0) {
            ring(self, centre, radius, 10);
        }
        // Pulses fall on elapsed values that are multiples of the interval, so an interval of 10
        // hits at 10, 20, 30 and so on for as long as execution ticks run.
        if (elapsed % damageIntervalTicks == 0) {
            // The shockwave and the after-wash ride the same beat as the
            // scorch, so the pulse reads as a second strike, not ambience.
            if (self.level() instanceof ServerLevel level) {
                ParticleBatch batch = CombatFx.audience(level, centre);
                if (batch != null) {
                    CombatFx.shockwave(batch, centre, radius);
                    CombatFx.aftermath(batch, centre, radius, 6);
                    batch.send();
                }
            }
            scorch(self);
            if (pulseSound != null) {
                // The pitch is randomised between 0.92 and 1.08 so repeated pulses do not sound
                // identical.
                AbilityEffects.sound(self, pulseSound, 0.6F, 0.92F + self.getRandom().nextFloat() * 0.16F);
            }
        }
    }

    private void scorch(DungeonMobEntity self) {
        float damage = (float)(self.attackDamage() * damageMultiplier);
        // A zero or negative multiplier, or zero attack damage, leaves the pool purely visual.
        if (damage <= 0.0F) {
            return;
        }
        AABB box = new AABB(centre.x - radius, centre.y - 1.5, centre.z - radius,
            centre.x + radius, centre.y + 2.5, centre.z + radius);
        double radiusSqr = radius * radius;
        for (LivingEntity victim : AbilityEffects.enemiesIn(self, box)) {
            double dx = victim.getX() - centre.x;
            double dz = victim.getZ() - centre.z;
            // Only horizontal distance counts, so the box corners are excluded: with radius 3, a
            // victim 2 and 2 blocks off is hit (8 ≤ 9), but one 2.5 and 2 blocks off is not
            // (10.25).
            if (dx * dx + dz * dz <= radiusSqr) {
                self.dealDamage(victim, damage);
            }
        }
    }

    /**
     * The target's position, pulled back toward the caster to at most the
     * lead range, at the target's height. Without a target, the caster's own
     * position.
     */
    private Vec3 placement(DungeonMobEntity self, @Nullable LivingEntity target) {
        if (target == null) {
            return self.position();
        }
        Vec3 wanted = target.position();
        Vec3 offset = wanted.subtract(self.position());
        double distance = offset.horizontalDistance();
        // The second guard avoids dividing by a near-zero distance. With a lead range of 6 and a
        // target 10 blocks away, the offset is scaled by 0.6 and the pool lands 6 blocks from the
        // caster on the line to the target.
        if (distance > targetLeadRange && distance > 1.0e-4) {
            wanted = self.position().add(offset.scale(targetLeadRange / distance));
        }
        // Scaling the offset also shifted the height, so the target's own Y is put back.
        return new Vec3(wanted.x, target.getY(), wanted.z);
    }

    private void ring(DungeonMobEntity self, Vec3 middle, double size, int points) {
        // Returns early with no particle, on a client-side level, or at sizes of 0.05 or less,
        // which skips the first telegraph ticks while the growing ring is still tiny.
        if (groundParticle == null || size <= 0.05 || !(self.level() instanceof ServerLevel level)) {
            return;
        }
        ParticleBatch batch = ParticleBatch.broadcast(level);
        for (int index = 0; index < points; index++) {
            // Points are evenly spaced around the circle and sit 0.15 above the centre's height.
            double angle = Math.PI * 2 * index / points;
            Vec3 spot = middle.add(Math.cos(angle) * size, 0.15, Math.sin(angle) * size);
            AbilityEffects.burstAt(batch, spot, groundParticle, 1, 0.05, 0.0);
        }
        batch.send();
    }

    @Override
    public boolean allowsMovement() {
        return true;
    }
}
