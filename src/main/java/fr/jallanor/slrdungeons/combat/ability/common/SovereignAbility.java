/*
 * Marks a rank-dependent damage pattern on a grid fixed to the caster's starting position and
 * facing, then damages enemies standing inside it. onStart freezes centre and yaw, and world(),
 * mark() and strike() all use them, so the drawn grid and the damage test share one rotation.
 * tracksTargetWhileTelegraphing returns false. Only at rank 9 does onExecute also mark an inverted
 * second pulse, which onExecuteTick re-marks every 8 ticks and strikes at elapsed 40.
 * SovereignPattern.contains decides pattern membership for both drawing and damage.
 */
package fr.jallanor.slrdungeons.combat.ability.common;

import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.MobAbility;
import fr.jallanor.slrdungeons.combat.damage.AbilityEffects;
import fr.jallanor.slrdungeons.combat.fx.CombatFx;
import fr.jallanor.slrdungeons.config.DungeonBalance;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.ParticleBatch;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Rank-dependent sovereign strike: marks a fixed tile pattern around the caster's position and
 * facing, then damages everyone inside it. Rank 9 follows with a second, inverted pulse.
 */
public final class SovereignAbility extends MobAbility {
  /**
   * Used for the grid points, boundary rings, release impact and telegraph.
   */
  private final ParticleOptions particle;

  /**
   * Captured in onStart; it holds Vec3.ZERO until the first cast.
   */
  private Vec3 centre = Vec3.ZERO;
  /**
   * The caster's yaw in radians, frozen at onStart.
   */
  private double yaw;

  public SovereignAbility(final AbilitySpec spec, final ParticleOptions particle) {
    super(spec);
    this.particle = particle;
  }

  @Override
  public boolean tracksTargetWhileTelegraphing() {
    return false;
  }

  @Override
  public void onStart(final DungeonMobEntity self, final @Nullable LivingEntity target) {
    this.centre = self.position();
    this.yaw = Math.toRadians(self.getYRot());
    AbilityEffects.sound(self, ModSounds.FX_CHARGE.get(), 1.4F, 0.86F);
    // The translation key carries the numeric rank, so rank 7 shows "slrdungeons.sovereign.7".
    announce(self, "slrdungeons.sovereign." + self.dungeonRank().numeric());
    this.mark(self, false);
  }

  @Override
  public void onTelegraphTick(final DungeonMobEntity self,
                              final @Nullable LivingEntity target,
                              final int elapsed) {
    if (elapsed % 8 == 0) {
      this.mark(self, false);
    }
  }

  @Override
  public void onExecute(final DungeonMobEntity self, final @Nullable LivingEntity target) {
    this.strike(self, false);
    // Only rank 9 chains a second pulse; the other ranks end with the first strike.
    if (self.dungeonRank().numeric() == 9) {
      AbilityEffects.sound(self, ModSounds.FX_CHARGE.get(), 1.0F, 1.3F);
      announce(self, "slrdungeons.sovereign.leave_centre");
      this.mark(self, true);
    }
  }

  @Override
  public void onExecuteTick(final DungeonMobEntity self,
                            final @Nullable LivingEntity target,
                            final int elapsed) {
    if (self.dungeonRank().numeric() != 9) {
      return;
    }
    // Re-marks the second pulse on elapsed 0, 8, 16, 24 and 32, then strikes it at 40.
    if (elapsed < 40 && elapsed % 8 == 0) {
      this.mark(self, true);
    }
    if (elapsed == 40) {
      this.strike(self, true);
    }
  }

  /**
   * Rotates a local offset by yaw: at a yaw of 90°, local (1, 0) maps to centre + (0, 0, 1).
   */
  private Vec3 world(final double localX, final double localZ) {
    return this.centre.add(
        localX * Math.cos(this.yaw) - localZ * Math.sin(this.yaw), 0.0D,
        localX * Math.sin(this.yaw) + localZ * Math.cos(this.yaw));
  }

  private void announce(final DungeonMobEntity self, final String key) {
    if (!(self.level() instanceof final ServerLevel level)) {
      return;
    }
    for (final ServerPlayer player : level.players()) {
      // 576 is 24 squared, so only players within 24 blocks get the action-bar message.
      if (player.distanceToSqr(self) <= 576.0D) {
        player.displayClientMessage(Component.translatable(key), true);
      }
    }
  }

  private void mark(final DungeonMobEntity self, final boolean second) {
    if (!(self.level() instanceof final ServerLevel level)) {
      return;
    }
    final ParticleBatch grid = ParticleBatch.broadcast(level);
    // A 9 by 9 grid with 2.4-block spacing spans ±9.6; the corners (about 13.6 out) fail the
    // 10-block limit in contains.
    for (int x = -4; x <= 4; x++) {
      for (int z = -4; z <= 4; z++) {
        // Tests the local offset first and rotates only the cells that pass, matching the damage
        // test in strike.
        if (SovereignPattern.contains(self.dungeonRank().numeric(), second, x * 2.4D, z * 2.4D)) {
          final Vec3 p = this.world(x * 2.4D, z * 2.4D);
          grid.particles(this.particle, p.x, p.y + 0.2D, p.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
      }
    }
    // Outline the ring boundaries; the rank 8 cross pattern has none.
    if (self.dungeonRank().numeric() != 8) {
      // The inner ring sits on the pattern's edge: radius 4 for rank 7 (distance² 16), else 5
      // (distance² 25).
      AbilityEffects.ringAt(grid, this.centre, this.particle,
          self.dungeonRank().numeric() == 7 ? 4.0D : 5.0D, 24);
      if (!second) {
        // The 10-block outer ring is drawn only for the first pulse.
        AbilityEffects.ringAt(grid, this.centre, this.particle, 10.0D, 32);
      }
    }
    grid.send();

    // Rune circles gather on the centre before the pattern detonates.
    final ParticleBatch batch = CombatFx.audience(level, this.centre);
    if (batch != null) {
      // The second pulse shifts the phase and gathers further (0.8 against 0.5).
      final double phase = CombatFx.phase(self) + (second ? 1.6D : 0.0D);
      CombatFx.runeCircle(batch, this.centre, 10.0D, 6, phase);
      CombatFx.runeCircle(batch, this.centre, 5.0D, 4, phase + 0.7D);
      CombatFx.gather(batch, this.centre, 6.0D, 3, second ? 0.8D : 0.5D, phase);
      batch.send();
    }
  }

  // The detonation effects, sized to the pattern of the current rank and pulse.
  private void shapes(final DungeonMobEntity self, final boolean second) {
    if (!(self.level() instanceof final ServerLevel level)) {
      return;
    }
    final ParticleBatch batch = CombatFx.audience(level, this.centre);
    if (batch == null) {
      return;
    }
    final double phase = CombatFx.phase(self) + (second ? 2.1D : 0.0D);
    final int rank = self.dungeonRank().numeric();
    // Rank 8 gets two slashes at half the boss's height, one along the yaw and one turned a
    // quarter turn, following the cross pattern.
    if (rank == 8) {
      // Two crossing slashes along the cross pattern.
      final Vec3 air = this.centre.add(0.0D, self.getBbHeight() * 0.5D, 0.0D);
      CombatFx.slash(batch, air, this.yaw, 0.0D, 11.0D);
      CombatFx.slash(batch, air, this.yaw - Math.PI / 2.0D, 0.0D, 11.0D);
    } else if (rank == 7 || !second) {
      CombatFx.shockwave(batch, this.centre, 10.0D);
      CombatFx.shockwave(batch, this.centre, rank == 7 ? 4.0D : 5.0D);
    } else {
      CombatFx.shockwave(batch, this.centre, 5.0D);
    }
    CombatFx.shards(batch, this.centre.add(0.0D, 0.6D, 0.0D), 12, 0.45D, 0.25D, phase);
    CombatFx.aftermath(batch, this.centre, 6.0D, 10);
    CombatFx.flash(batch, this.centre.add(0.0D, 1.4D, 0.0D));
    batch.send();
  }

  private void strike(final DungeonMobEntity self, final boolean second) {
    this.mark(self, second);
    this.shapes(self, second);
    // The second pulse plays at a higher pitch (1.3 against 0.75).
    AbilityEffects.sound(self, ModSounds.FX_EXPLOSION.value(), 1.4F, second ? 1.3F : 0.75F);

    // Damage uses the same pattern and rotation as the marked grid.
    final AABB box = new AABB(this.centre.x - 10.0D, this.centre.y - 1.0D, this.centre.z - 10.0D,
        this.centre.x + 10.0D, this.centre.y + 2.5D, this.centre.z + 10.0D);
    // The box spans ±10 blocks horizontally, enclosing the 10-block pattern disc, and from 1 below
    // to 2.5 above the centre.
    for (final LivingEntity victim : AbilityEffects.enemiesIn(self, box)) {
      final double offsetX = victim.getX() - this.centre.x;
      final double offsetZ = victim.getZ() - this.centre.z;
      // Inverse of world(): at a yaw of 90° an offset of (0, 0, 1) gives local (1, 0), the cell
      // world() draws there.
      final double localX = offsetX * Math.cos(this.yaw) + offsetZ * Math.sin(this.yaw);
      final double localZ = -offsetX * Math.sin(this.yaw) + offsetZ * Math.cos(this.yaw);
      // A victim must stand in the pattern and be in the caster's line of sight.
      if (SovereignPattern.contains(self.dungeonRank().numeric(), second, localX, localZ)
          && self.getSensing().hasLineOfSight(victim)) {
        // Damage is the caster's attack damage times the rank's sovereign multiplier from
        // DungeonBalance.
        self.dealDamage(victim, (float) (self.attackDamage()
            * DungeonBalance.sovereignStrikeMultiplier(self.dungeonRank())));
      }
    }
  }
}
