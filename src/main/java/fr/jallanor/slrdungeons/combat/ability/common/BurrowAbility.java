/*
 * Makes a mob vanish underground and resurface behind its target with an area hit. Telegraph
 * reveal frames pick a preview emergence point and draw rings, a shockwave and gathering particles
 * there. On the last telegraph tick, dive makes the mob invulnerable and invisible, stops its
 * navigation and fixes emergePoint. onExecute, or onEnd if the mob is still burrowed, calls
 * emerge. emerge teleports the mob, restores its visibility and vulnerability, and damages
 * everything within impactRadius. The per-cast fields are instance state, reset in onStart.
 */
package fr.jallanor.slrdungeons.combat.ability.common;

import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.MobAbility;
import fr.jallanor.slrdungeons.combat.damage.AbilityEffects;
import fr.jallanor.slrdungeons.combat.fx.CombatFx;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.util.ParticleBatch;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Burrow: the mob dives underground, slips out of sight, reappears behind its target and erupts in a
 * ground shockwave. The telegraph reveals the likely emergence zone before the burrow.
 */
public class BurrowAbility extends MobAbility {

    private final double damageMultiplier;
    private final double impactRadius;
    private final double emergeDistance;
    private final float knockback;
    @Nullable private final ParticleOptions diveParticle;
    @Nullable private final SoundEvent diveSound;
    @Nullable private final SoundEvent emergeSound;

    /**
     * emergePoint is where the mob actually teleports and is set in dive. previewEmerge is used
     * only for telegraph particles and can differ from it if the target moves or turns.
     */
    private Vec3 emergePoint = Vec3.ZERO;
    private Vec3 previewEmerge = Vec3.ZERO;
    /**
     * True from dive until emerge, which makes emerge run at most once per dive.
     */
    private boolean burrowed;

    /**
     * @param emergeDistance how far behind the target it surfaces
     */
    public BurrowAbility(AbilitySpec spec, double damageMultiplier, double impactRadius,
                         double emergeDistance, float knockback,
                         @Nullable ParticleOptions diveParticle,
                         @Nullable SoundEvent diveSound, @Nullable SoundEvent emergeSound) {
        super(spec);
        this.damageMultiplier = damageMultiplier;
        this.impactRadius = impactRadius;
        this.emergeDistance = emergeDistance;
        this.knockback = knockback;
        this.diveParticle = diveParticle;
        this.diveSound = diveSound;
        this.emergeSound = emergeSound;
    }

    @Override
    public void onStart(DungeonMobEntity self, @Nullable LivingEntity target) {
        // Resets per-cast state; if no dive follows, emerge does nothing.
        burrowed = false;
        emergePoint = self.position();
        previewEmerge = self.position();
        if (diveSound != null) AbilityEffects.sound(self, diveSound, 1.0F, 1.0F);
    }

    @Override
    public void onTelegraphTick(DungeonMobEntity self, @Nullable LivingEntity target, int elapsed) {
        // When a dive particle is set, each of 6 reveal frames recomputes the preview and grows a
        // ring toward impactRadius as progress rises.
        if (diveParticle != null && AbilityEffects.isRevealFrame(elapsed, spec().telegraphTicks(), 6)) {
            previewEmerge = pickEmergePoint(self, target);
            AbilityEffects.burst(self, diveParticle, 6, 0.4, 0.02);
            double progress = AbilityEffects.telegraphProgress(elapsed, spec().telegraphTicks(), 6);
            AbilityEffects.ringAt(self, previewEmerge, diveParticle, impactRadius * progress, 14);
        }
        // Particles gather where it will surface, and a shockwave rolls out before it does.
        if (AbilityEffects.isRevealFrame(elapsed, spec().telegraphTicks(), 4)
                && self.level() instanceof ServerLevel sl) {
            // Without a dive particle the block above never refreshes previewEmerge, so it is
            // picked here instead.
            if (diveParticle == null) previewEmerge = pickEmergePoint(self, target);
            var batch = CombatFx.audience(sl, previewEmerge);
            if (batch != null) {
                double t = AbilityEffects.telegraphProgress(elapsed, spec().telegraphTicks(), 4);
                // The wave radius never drops below 30% of impactRadius: for example, impactRadius
                // 4 with t 0.1 gives 1.2.
                CombatFx.shockwave(batch, previewEmerge, impactRadius * Math.max(0.3, t));
                CombatFx.gather(batch, previewEmerge, impactRadius * 0.7, 3, t, CombatFx.phase(self));
                batch.send();
            }
        }
        // The dive fires only when elapsed equals telegraphTicks - 1. If that tick never occurs,
        // burrowed stays false and emerge does nothing, so no damage is dealt.
        if (elapsed == spec().telegraphTicks() - 1) dive(self, target);
    }

    private void dive(DungeonMobEntity self, @Nullable LivingEntity target) {
        burrowed = true;
        self.setInvulnerable(true);
        self.setInvisible(true);
        self.getNavigation().stop();
        // Fixes the surfacing point from the target's position and facing at dive time, so later
        // target movement does not change it.
        emergePoint = pickEmergePoint(self, target);
    }

    private Vec3 pickEmergePoint(DungeonMobEntity self, @Nullable LivingEntity target) {
        if (target == null) return self.position();
        // The direction from yaw alone (pitch 0), scaled by -emergeDistance, points behind the
        // target: for example, 3 places the candidate 3 blocks opposite the target's facing.
        Vec3 behind = Vec3.directionFromRotation(0, target.getYRot()).normalize().scale(-emergeDistance);
        Vec3 candidate = target.position().add(behind);
        if (self.level() instanceof ServerLevel sl) {
            BlockPos origin = BlockPos.containing(candidate);
            // Checks the candidate block and up to three blocks below it for air resting on a
            // non-air block, and returns that block's centre at floor height.
            for (int drop = 0; drop < 4; drop++) {
                BlockPos test = origin.below(drop);
                if (sl.getBlockState(test).isAir() && !sl.getBlockState(test.below()).isAir()) {
                    return new Vec3(test.getX() + 0.5, test.getY(), test.getZ() + 0.5);
                }
            }
            // If no standing spot is found in those four blocks, the mob surfaces at the target's
            // own position.
            return target.position();
        }
        // Reached only outside a ServerLevel, where no ground check is made.
        return candidate;
    }

    @Override
    public void onExecute(DungeonMobEntity self, @Nullable LivingEntity target) {
        emerge(self);
    }

    @Override
    public void onEnd(DungeonMobEntity self, @Nullable LivingEntity target) {
        // Safety net: never leave the mob invisible/invulnerable if the ability is interrupted.
        if (burrowed) emerge(self);
    }

    private void emerge(DungeonMobEntity self) {
        // Returns early unless dive ran, so calling it from both onExecute and onEnd teleports and
        // damages only once.
        if (!burrowed) return;
        burrowed = false;
        // The teleport comes first so that the particles and the damage below are centred on the
        // new position.
        self.teleportTo(emergePoint.x, emergePoint.y, emergePoint.z);
        self.setInvisible(false);
        self.setInvulnerable(false);
        if (emergeSound != null) AbilityEffects.sound(self, emergeSound, 1.2F, 0.9F);

        if (self.level() instanceof ServerLevel sl) {
            var batch = CombatFx.audience(sl, self.position());
            if (batch != null) {
                CombatFx.impact(batch, self.position(), impactRadius, diveParticle,
                        true, CombatFx.phase(self));
                batch.send();
            }
        }
        float damage = (float) (self.attackDamage() * damageMultiplier);
        // Hits everything within impactRadius of the surfaced mob.
        AbilityEffects.damageAround(self, impactRadius, damage, knockback);
    }

    @Override
    public boolean allowsMovement() {
        // Teleports; does not path to the target.
        return false;
    }
}
