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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

/**
 * The caster calls up its kin around it: each cast raises up to {@code perCast} creatures on a
 * ring, never more than {@code maxAlive} of them standing at once. Unlike {@link RallyAbility} it
 * can be cast again and again, and it seals nothing; the kin simply join the fight.
 */
public class SummonAbility extends MobAbility {
  private final Supplier<EntityType<? extends Mob>> kinType;
  private final int perCast;
  private final double spawnRadius;
  private final int maxAlive;
  private final double range;
  private final @Nullable ParticleOptions particle;
  private final @Nullable SoundEvent sound;

  // Runtime state: the kin this instance called up, pruned as they fall.
  private final List<Mob> kin = new ArrayList<>();

  /**
   * @param kinType     the creature called up, usually {@code CreatureRegistry.mobType(id)}
   * @param perCast     how many rise per cast, at most
   * @param spawnRadius the radius of the ring they rise on, around the caster
   * @param maxAlive    how many of this caster's kin may stand at once
   * @param range       how far a kin may stray from the caster and still count toward the cap
   */
  public SummonAbility(
      final AbilitySpec spec,
      final Supplier<EntityType<? extends Mob>> kinType,
      final int perCast,
      final double spawnRadius,
      final int maxAlive,
      final double range,
      final @Nullable ParticleOptions particle,
      final @Nullable SoundEvent sound) {
    super(spec);
    this.kinType = kinType;
    // At least one per cast, so the angle step in onExecute never divides by zero.
    this.perCast = Math.max(1, perCast);
    this.spawnRadius = spawnRadius;
    // The cap is never below one cast, or the first cast could not fill itself.
    this.maxAlive = Math.max(this.perCast, maxAlive);
    this.range = range;
    this.particle = particle;
    this.sound = sound;
  }

  @Override
  public boolean canUse(final DungeonMobEntity self, final @Nullable LivingEntity target) {
    // A full house blocks the cast, so the caster uses its other abilities meanwhile.
    if (this.standing(self) >= this.maxAlive) {
      return false;
    }
    return super.canUse(self, target);
  }

  @Override
  public void onStart(final DungeonMobEntity self, final @Nullable LivingEntity target) {
    if (this.sound != null) {
      AbilityEffects.sound(self, this.sound, 2.0F, 0.9F);
    }
  }

  @Override
  public void onTelegraphTick(final DungeonMobEntity self, final @Nullable LivingEntity target, final int elapsed) {
    if (this.particle == null || !AbilityEffects.isRevealFrame(elapsed, this.spec().telegraphTicks(), 6)) {
      return;
    }
    final double progress = AbilityEffects.telegraphProgress(elapsed, this.spec().telegraphTicks(), 6);
    // A closing ring marks where the kin will rise.
    AbilityEffects.telegraphRing(self, this.particle, this.spawnRadius, progress, 16);
    if (self.level() instanceof final ServerLevel level) {
      final ParticleBatch batch = CombatFx.audience(level, self.position());
      if (batch != null) {
        CombatFx.runeCircle(batch, self.position(), this.spawnRadius, 6, CombatFx.phase(self));
        batch.send();
      }
    }
  }

  @Override
  public void onExecute(final DungeonMobEntity self, final @Nullable LivingEntity target) {
    if (!(self.level() instanceof final ServerLevel level)) {
      return;
    }
    // Only the room left under the cap rises: 8 allowed with 6 standing lets 2 rise of a cast of 4.
    final int room = Math.min(this.perCast, this.maxAlive - this.standing(self));
    if (room <= 0) {
      return;
    }
    // Rounded caster level; zero or below means no level is copied to the kin.
    final int casterLevel = (int) Math.round(SoloCraftCompat.getEntityLevel(self));
    // A random start angle, so repeated casts do not stack the kin on the same spots.
    final double start = self.getRandom().nextDouble() * 2.0D * Math.PI;
    int risen = 0;
    for (int i = 0; i < room; i++) {
      final double angle = start + 2.0D * Math.PI / room * i;
      final Vec3 spot = self.position().add(
          Math.cos(angle) * this.spawnRadius,
          0.0D,
          Math.sin(angle) * this.spawnRadius);
      final BlockPos pos = BlockPos.containing(spot);
      final Mob called = this.kinType.get().create(level);
      if (called == null) {
        continue;
      }
      called.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D,
          self.getRandom().nextFloat() * 360.0F, 0.0F);
      // A blocked spot skips that kin, so fewer than the room may rise.
      if (!level.noCollision(called, called.getBoundingBox())) {
        called.discard();
        continue;
      }
      called.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.MOB_SUMMONED, null);
      if (casterLevel > 0) {
        SoloCraftCompat.setEntityLevel(called, casterLevel);
      }
      called.setTarget(target != null ? target : self.getTarget());
      // The same mark as RallyAbility's guards: called-up kin give no drops and no kill credit.
      called.getPersistentData().putBoolean("slrdungeons_ability_add", true);
      level.addFreshEntity(called);
      this.kin.add(called);
      risen++;
      if (this.particle != null) {
        AbilityEffects.layeredBurstAt(self, spot.add(0.0D, 0.5D, 0.0D), this.particle, 12, 0.3D, 0.05D);
      }
      final ParticleBatch arrival = CombatFx.audience(level, spot);
      if (arrival != null) {
        CombatFx.runeCircle(arrival, spot, 1.0D, 3, CombatFx.phase(self) + i * 1.3D);
        CombatFx.aftermath(arrival, spot, 1.1D, 5);
        arrival.send();
      }
    }
    if (SlrLog.isDebugEnabled()) {
      SlrLog.debug("{} called up {} of its kin ({} standing)", self.getName().getString(), risen, this.kin.size());
    }
  }

  @Override
  public boolean allowsMovement() {
    return true;
  }

  /** The caster's kin still standing within range; the fallen and the strayed are forgotten. */
  private int standing(final DungeonMobEntity self) {
    final double reach = this.range * this.range;
    this.kin.removeIf(called -> called == null || !called.isAlive() || called.distanceToSqr(self) > reach);
    return this.kin.size();
  }
}
