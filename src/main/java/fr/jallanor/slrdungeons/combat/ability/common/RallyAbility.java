/*
 * Summons a ring of guard mobs once the boss's health drops to a set fraction of its maximum, and
 * zeroes all damage to the boss while a guard lives and the phase timer runs. canUse allows a
 * single use below the threshold. onStart and onTelegraphTick only play the call sound and ring
 * particles. onExecute places the guards and starts the timer, and filterIncomingDamage consults
 * sealed(). onOwnerTick drops dead guards, counts the timer down and calls release when either
 * runs out. The guard list, timer and spent flag live on the instance, so one instance tracks one
 * boss's rally.
 */
package fr.jallanor.slrdungeons.combat.ability.common;

import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.MobAbility;
import fr.jallanor.slrdungeons.combat.damage.AbilityEffects;
import fr.jallanor.slrdungeons.combat.fx.CombatFx;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.util.ParticleBatch;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

/**
 * Once, below a health threshold, summons a ring of guards and seals the boss until the guards
 * fall or the phase runs out. The guards are persistent mobs; while sealed the boss takes no
 * damage, so the party has to break the ring first.
 */
public class RallyAbility extends MobAbility {
  /**
   * Resolved again for every guard inside onExecute, so the entity type is looked up at cast time,
   * not at construction.
   */
  private final Supplier<EntityType<? extends Mob>> guardType;
  /**
   * Clamped to at least 1, which also keeps the angle step 2π / guardCount in onExecute from
   * dividing by zero.
   */
  private final int guardCount;
  /**
   * Distance from the boss to each guard spot, and the radius of the telegraph ring and release
   * effects.
   */
  private final double spawnRadius;
  /**
   * Fraction of max health: with 0.5 and a max of 200, the rally becomes usable at 100 health or
   * below.
   */
  private final double healthThreshold;
  /**
   * Clamped to at least 40 ticks; the seal ends after this many owner ticks even if guards still
   * stand.
   */
  private final int maxPhaseTicks;
  /**
   * When null, every effect drawn with this particle is skipped, including the whole telegraph
   * tick.
   */
  private final @Nullable ParticleOptions sealParticle;
  private final @Nullable SoundEvent callSound;
  private final @Nullable SoundEvent releaseSound;

  // Runtime state.
  private final List<Mob> guards = new ArrayList<>();
  /**
   * Positive only while the seal runs; canUse also refuses while it is positive.
   */
  private int phaseTicksLeft;
  /**
   * Set on execution and never cleared here, so each instance rallies at most once.
   */
  private boolean spent;

  public RallyAbility(
      final AbilitySpec spec,
      final Supplier<EntityType<? extends Mob>> guardType,
      final int guardCount,
      final double spawnRadius,
      final double healthThreshold,
      final int maxPhaseTicks,
      final @Nullable ParticleOptions sealParticle,
      final @Nullable SoundEvent callSound,
      final @Nullable SoundEvent releaseSound) {
    super(spec);
    this.guardType = guardType;
    this.guardCount = Math.max(1, guardCount);
    this.spawnRadius = spawnRadius;
    this.healthThreshold = healthThreshold;
    this.maxPhaseTicks = Math.max(40, maxPhaseTicks);
    this.sealParticle = sealParticle;
    this.callSound = callSound;
    this.releaseSound = releaseSound;
  }

  @Override
  public boolean canUse(final DungeonMobEntity self, final @Nullable LivingEntity target) {
    // Refuses after the one use and while a seal is still counting down.
    if (this.spent || this.phaseTicksLeft > 0) {
      return false;
    }
    // The comparison is strict: at max 200 and threshold 0.5, health 100 passes while 100.5 is
    // refused.
    if (self.getHealth() > self.getMaxHealth() * this.healthThreshold) {
      return false;
    }
    return super.canUse(self, target);
  }

  @Override
  public void onStart(final DungeonMobEntity self, final @Nullable LivingEntity target) {
    if (this.callSound != null) {
      AbilityEffects.sound(self, this.callSound, 2.0F, 0.75F);
    }
  }

  @Override
  public void onTelegraphTick(final DungeonMobEntity self, final @Nullable LivingEntity target, final int elapsed) {
    if (this.sealParticle == null) {
      return;
    }
    // Draws only on the frames isRevealFrame selects, and the same arguments give the progress
    // shared by the closing ring and the inward gather.
    if (AbilityEffects.isRevealFrame(elapsed, this.spec().telegraphTicks(), 6)) {
      final double progress = AbilityEffects.telegraphProgress(elapsed, this.spec().telegraphTicks(), 6);
      // A closing ring marks where the guards will rise.
      AbilityEffects.telegraphRing(self, this.sealParticle, this.spawnRadius, progress, 18);
      // Particle batches need the server level; on the client only the ring above is drawn.
      if (self.level() instanceof final ServerLevel level) {
        final ParticleBatch batch = CombatFx.audience(level, self.position());
        // No batch is returned in some cases, and then the rune and gather effects are skipped.
        if (batch != null) {
          // Rune circle on the spawn ring, with particles gathering inward as the telegraph progresses.
          CombatFx.runeCircle(batch, self.position(), this.spawnRadius, 8, CombatFx.phase(self));
          CombatFx.gather(batch, self.position(), this.spawnRadius * 0.7, 4, progress, CombatFx.phase(self));
          batch.send();
        }
      }
    }
  }

  @Override
  public void onExecute(final DungeonMobEntity self, final @Nullable LivingEntity target) {
    // Returns before spent is set, so a call off the server does not consume the rally.
    if (!(self.level() instanceof final ServerLevel level)) {
      return;
    }
    // Marked spent before any guard is placed, so a rally that places nothing is still used up.
    this.spent = true;
    this.guards.clear();
    // Rounded to a whole level; a result of 0 or less leaves the guards' own level untouched.
    final int bossLevel = (int) Math.round(SoloCraftCompat.getEntityLevel(self));
    for (int i = 0; i < this.guardCount; i++) {
      // Even spacing: with 4 guards the angles are 0, π/2, π and 3π/2, giving spots at +X, +Z, −X
      // and −Z of the boss at spawnRadius.
      final double angle = 2.0D * Math.PI / this.guardCount * i;
      final Vec3 spot = self.position().add(
          Math.cos(angle) * this.spawnRadius,
          0.0D,
          Math.sin(angle) * this.spawnRadius);
      // Snaps the ring point to its block so the guard stands centred on it and on the block's Y.
      final BlockPos pos = BlockPos.containing(spot);
      final Mob guard = this.guardType.get().create(level);
      // Skips this spot when the type yields no entity; guards.size() can end below guardCount.
      if (guard == null) {
        continue;
      }
      guard.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D,
          self.getRandom().nextFloat() * 360.0F, 0.0F);
      // Drops the guard before it is added to the world if its box would overlap blocks or
      // entities at this spot.
      if (!level.noCollision(guard, guard.getBoundingBox())) {
        guard.discard();
        continue;
      }
      // Vanilla spawn setup runs first; the level, target and persistence set below come after it.
      guard.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.MOB_SUMMONED, null);
      // Match the boss so the guards actually threaten the party.
      if (bossLevel > 0) {
        SoloCraftCompat.setEntityLevel(guard, bossLevel);
      }
      // Copies the boss's current target, which may be null.
      guard.setTarget(self.getTarget());
      // Keeps the guards from despawning during the phase.
      guard.setPersistenceRequired();
      // Flags the guard in its persistent data as an ability summon.
      guard.getPersistentData().putBoolean("slrdungeons_ability_add", true);
      level.addFreshEntity(guard);
      this.guards.add(guard);
      final ParticleBatch arrival = CombatFx.audience(level, spot);
      if (arrival != null) {
        // Offsets the effect phase by 1.3 per guard so the spots animate out of step: guard 2 gets
        // phase + 2.6.
        final double phase = CombatFx.phase(self) + i * 1.3D;
        // Slamming up from the ground, staggered per spot: shock ring, snap rune, burst shards and dust.
        CombatFx.shockwave(arrival, spot, 1.8D);
        CombatFx.runeCircle(arrival, spot, 1.0D, 3, phase);
        CombatFx.shards(arrival, spot.add(0.0D, 0.4D, 0.0D), 5, 0.22D, 0.22D, phase);
        CombatFx.aftermath(arrival, spot, 1.3D, 6);
        arrival.send();
      }
      if (this.sealParticle != null) {
        AbilityEffects.layeredBurstAt(self, spot.add(0.0D, 0.5D, 0.0D), this.sealParticle, 14, 0.3D, 0.05D);
      }
    }
    // No guard placed means no seal: phaseTicksLeft stays 0, so damage gets through, and spent
    // blocks a retry.
    if (this.guards.isEmpty()) {
      // Nothing could be placed: the rally is used up without sealing the boss.
      if (SlrLog.isDebugEnabled()) {
        SlrLog.debug("{} could not place any guard; rally skipped", self.getName().getString());
      }
      return;
    }
    // Starts the countdown only after at least one guard is tracked.
    this.phaseTicksLeft = this.maxPhaseTicks;
    if (SlrLog.isDebugEnabled()) {
      SlrLog.debug("{} sealed behind {} guard(s)", self.getName().getString(), this.guards.size());
    }
  }

  @Override
  public float filterIncomingDamage(final DungeonMobEntity self, final DamageSource source, final float amount) {
    // No damage gets through while sealed.
    return this.sealed() ? 0.0F : amount;
  }

  @Override
  public void onOwnerTick(final DungeonMobEntity self) {
    if (this.phaseTicksLeft <= 0) {
      return;
    }
    // Count the seal down while at least one guard stands.
    this.guards.removeIf(guard -> guard == null || !guard.isAlive());
    // Pruning happens before the decrement, so the last guard's death releases on the same tick;
    // with 40 phase ticks and guards alive the release falls on the 40th owner tick.
    if (this.guards.isEmpty() || --this.phaseTicksLeft <= 0) {
      this.release(self);
      return;
    }
    // A small pulse on every fifth remaining tick shows the seal is still up.
    if (this.sealParticle != null && this.phaseTicksLeft % 5 == 0) {
      AbilityEffects.burst(self, this.sealParticle, 3, 0.8D, 0.0D);
    }
  }

  /**
   * Clears the timer and list but leaves spent set, so the boss cannot rally again.
   */
  private void release(final DungeonMobEntity self) {
    this.phaseTicksLeft = 0;
    this.guards.clear();
    if (self.level() instanceof final ServerLevel level) {
      final ParticleBatch batch = CombatFx.audience(level, self.position());
      if (batch != null) {
        // The seal shatters outward: an impact burst and a fading rune ring.
        CombatFx.impact(batch, self.position(), this.spawnRadius, this.sealParticle, true, CombatFx.phase(self));
        CombatFx.runeCircle(batch, self.position(), this.spawnRadius * 0.7D, 6, CombatFx.phase(self) + 0.4D);
        batch.send();
      }
    }
    if (this.sealParticle != null) {
      AbilityEffects.burst(self, this.sealParticle, 50, 1.1D, 0.2D);
      AbilityEffects.layeredBurst(self, this.sealParticle, 20, 1.0D, 0.22D);
    }
    if (this.releaseSound != null) {
      AbilityEffects.sound(self, this.releaseSound, 1.6F, 1.0F);
    }
  }

  /**
   * Reads the list as last pruned, so a guard that dies between owner ticks keeps the seal until
   * the next onOwnerTick.
   */
  public boolean sealed() {
    return this.phaseTicksLeft > 0 && !this.guards.isEmpty();
  }

  /**
   * The boss may keep moving while sealed.
   */
  @Override
  public boolean allowsMovement() {
    return true;
  }
}
