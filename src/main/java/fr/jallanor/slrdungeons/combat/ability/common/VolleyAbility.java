/*
 * Fires arrows from the mob at its target. onStart and onTelegraphTick play the draw sound and
 * particles, onExecute fires the first arrow, and onExecuteTick fires the rest every
 * ticksBetweenArrows. The target is tracked during the telegraph. fire() aims a third of the way
 * up the target with a lift that grows with horizontal distance. It then sets the base damage so
 * launch speed times base damage equals attackDamage times damageMultiplier.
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Telegraphed archer volley: a short draw cue, then one or more {@link Arrow}s at the target.
 * The arrows are vanilla entities whose hit damage is {@code damageMultiplier} times the mob's
 * attack damage.
 */
public class VolleyAbility extends MobAbility {
  /**
   * Multiplies the mob's attack damage to give each arrow's intended hit.
   */
  private final double damageMultiplier;
  /**
   * The total arrow count including the first, clamped to at least 1.
   */
  private final int arrows;
  private final float velocity;
  private final float inaccuracy;
  /**
   * Clamped to at least 1 so the modulo and division in onExecuteTick never divide by zero.
   */
  private final int ticksBetweenArrows;
  private final @Nullable ParticleOptions telegraphParticle;
  private final @Nullable SoundEvent drawSound;

  public VolleyAbility(
      final AbilitySpec spec,
      final double damageMultiplier,
      final int arrows,
      final float velocity,
      final float inaccuracy,
      final int ticksBetweenArrows,
      final @Nullable ParticleOptions telegraphParticle,
      final @Nullable SoundEvent drawSound) {
    super(spec);
    this.damageMultiplier = damageMultiplier;
    this.arrows = Math.max(1, arrows);
    this.velocity = velocity;
    this.inaccuracy = inaccuracy;
    this.ticksBetweenArrows = Math.max(1, ticksBetweenArrows);
    this.telegraphParticle = telegraphParticle;
    this.drawSound = drawSound;
  }

  @Override
  public boolean tracksTargetWhileTelegraphing() {
    return true;
  }

  @Override
  public void onStart(final DungeonMobEntity self, final @Nullable LivingEntity target) {
    if (this.drawSound != null) {
      AbilityEffects.sound(self, this.drawSound, 1.0F, 1.0F);
    }
  }

  @Override
  public void onTelegraphTick(
      final DungeonMobEntity self,
      final @Nullable LivingEntity target,
      final int elapsed) {
    // A small puff on every third telegraph tick.
    if (this.telegraphParticle != null && elapsed % 3 == 0) {
      AbilityEffects.burst(self, this.telegraphParticle, 2, 0.3D, 0.0D);
    }
  }

  @Override
  public void onExecute(final DungeonMobEntity self, final @Nullable LivingEntity target) {
    this.fire(self, target);
  }

  @Override
  public void onExecuteTick(
      final DungeonMobEntity self,
      final @Nullable LivingEntity target,
      final int elapsed) {
    // Follow-up arrows of a multi-shot volley.
    if (this.arrows > 1 && elapsed > 0 && elapsed % this.ticksBetweenArrows == 0
        && elapsed / this.ticksBetweenArrows < this.arrows) {
      this.fire(self, target);
    }
  }

  private void fire(final DungeonMobEntity self, final @Nullable LivingEntity target) {
    // No arrow without a target or off the server; a follow-up tick with a null target simply
    // skips its shot.
    if (target == null || !(self.level() instanceof final ServerLevel level)) {
      return;
    }
    final Arrow arrow = new Arrow(level, self, new ItemStack(Items.ARROW), null);
    // The arrow cannot be picked up.
    arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
    // Arc compensation: aim at a third of the target's height, raised in proportion to the
    // horizontal distance.
    final double dx = target.getX() - self.getX();
    // Vertical gap from the arrow's spawn height to one third up the target's height.
    final double dy = target.getY(0.3333D) - arrow.getY();
    final double dz = target.getZ() - self.getZ();
    final double horizontal = Math.sqrt(dx * dx + dz * dz);
    // Lift is 0.2 per block of horizontal distance: a target 20 blocks away is aimed 4 blocks
    // higher.
    arrow.shoot(dx, dy + horizontal * 0.2D, dz, this.velocity, this.inaccuracy);
    // Arrow damage scales with launch speed, so divide it out to land the intended hit damage.
    final double launchSpeed = Math.max(1.0E-4D, arrow.getDeltaMovement().length());
    // With attack 6, multiplier 1.5 and speed 3, the base is 3, and speed times base gives the
    // intended 9.
    arrow.setBaseDamage(self.attackDamage() * this.damageMultiplier / launchSpeed);
    if (this.telegraphParticle != null) {
      AbilityEffects.layeredBurst(self, this.telegraphParticle, 6, 0.25D, 0.1D);
    }
    // Release flourish in front of the shooter.
    final ParticleBatch loose = CombatFx.audience(level, self.position());
    if (loose != null) {
      CombatFx.slashFrom(loose, self, 1.4D, Math.max(0.9D, self.getBbWidth() * 1.1D), self.getBbWidth() * 0.5D);
      loose.send();
    }
    AbilityEffects.sound(self, ModSounds.FX_SHOOT.get(), 1.0F, 1.0F);
    // The arrow is added only after its aim and damage are set.
    level.addFreshEntity(arrow);
  }
}
