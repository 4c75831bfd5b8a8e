/*
 * Runs a multi-pulse area attack whose geometry is fixed when the cast begins. onStart locks the
 * centre and yaw, turns the mob to that yaw, warns a targeted player and marks pulse 0. The
 * telegraph refreshes that marker every 8 ticks. onExecute strikes pulse 0 and previews pulse 1.
 * Execute ticks strike each later pulse on its interval and refresh the next pulse's marker every
 * 6 ticks. Markers use world() to map pattern-local (side, ahead) points into the world. strike()
 * applies the inverse rotation to hits, so markers and damage both test the same
 * SequencePattern.contains shape.
 */
package fr.jallanor.slrdungeons.combat.ability.common;

import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.MobAbility;
import fr.jallanor.slrdungeons.combat.damage.AbilityEffects;
import fr.jallanor.slrdungeons.combat.fx.CombatFx;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.ParticleBatch;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A multi-pulse area pattern whose centre and orientation are locked when the
 * cast starts; each pulse is marked in advance and then struck in order.
 */
public final class PatternSequenceAbility extends MobAbility {
    private final SequencePattern pattern;
    private final double radius;
    private final double multiplier;
    private final ParticleOptions particle;
    private Vec3 centre = Vec3.ZERO;
    private double yaw;

    public PatternSequenceAbility(AbilitySpec spec, SequencePattern pattern, double radius, double multiplier, ParticleOptions particle) {
        super(spec);
        // The last pulse lands at (pulses - 1) * interval ticks into the execute window, so that
        // tick must fall inside it. For 3 pulses 10 ticks apart the last strike is at tick 20, so
        // executeTicks must be at least 21.
        if (spec.executeTicks() <= (pattern.pulses() - 1) * pattern.interval()) {
            throw new IllegalArgumentException("Sequence active window too short");
        }
        this.pattern = pattern;
        this.radius = radius;
        this.multiplier = multiplier;
        this.particle = particle;
    }

    @Override
    public boolean tracksTargetWhileTelegraphing() {
        return false;
    }

    @Override
    public void onStart(DungeonMobEntity self, @Nullable LivingEntity target) {
        // Only TRIAD centres on the target; every other pattern, and any cast without a target,
        // centres on the caster.
        centre = pattern == SequencePattern.TRIAD && target != null ? target.position() : self.position();
        // Yaw is atan2(dx, dz), so yaw 0 faces +Z. Without a target, the mob's current facing is
        // converted to the same convention. A target 1 block east gives atan2(1, 0) = pi/2, so the
        // mob is turned to -90 degrees.
        yaw = target == null ? Math.toRadians(-self.getYRot())
                : Math.atan2(target.getX() - self.getX(), target.getZ() - self.getZ());
        float rot = (float) -Math.toDegrees(yaw);
        self.setYRot(rot);
        self.setYBodyRot(rot);
        self.setYHeadRot(rot);
        AbilityEffects.sound(self, ModSounds.FX_CAST.get(), 0.8f, 0.85f);
        // Sends an action-bar warning built from the ability id and the lower-cased pattern name
        // as translation keys.
        if (target instanceof ServerPlayer player) {
            player.displayClientMessage(Component.translatable("slrdungeons.signature.warning",
                    Component.translatable("slrdungeons.signature." + id()),
                    Component.translatable("slrdungeons.sequence." + pattern.name().toLowerCase(Locale.ROOT))), true);
        }
        mark(self, 0, false);
    }

    @Override
    public void onTelegraphTick(DungeonMobEntity self, @Nullable LivingEntity target, int tick) {
        // Tick 0 is skipped because onStart already drew this marker.
        if (tick > 0 && tick % 8 == 0) {
            mark(self, 0, false);
        }
    }

    @Override
    public void onExecute(DungeonMobEntity self, @Nullable LivingEntity target) {
        strike(self, 0);
        mark(self, 1, false);
    }

    @Override
    public void onExecuteTick(DungeonMobEntity self, @Nullable LivingEntity target, int tick) {
        // With interval 10, ticks 0, 10 and 20 give indices 0, 1 and 2 and strike those pulses;
        // in-between ticks and indices past the last pulse only refresh markers.
        int index = tick / pattern.interval();
        if (tick % pattern.interval() == 0 && index < pattern.pulses()) {
            strike(self, index);
        }
        int next = index + 1;
        // The preview of the upcoming pulse is redrawn every 6 ticks until the final pulse is
        // reached.
        if (next < pattern.pulses() && tick % 6 == 0) {
            mark(self, next, false);
        }
    }

    /**
     * Rotates a pattern-local offset by the locked yaw: ahead runs along (sin yaw, cos yaw),
     * toward the target, and side runs perpendicular. With yaw pi/2, ahead 2 lands 2 blocks east
     * of the centre.
     */
    private Vec3 world(double side, double ahead) {
        return centre.add(side * Math.cos(yaw) + ahead * Math.sin(yaw), 0,
                -side * Math.sin(yaw) + ahead * Math.cos(yaw));
    }

    private void mark(DungeonMobEntity self, int index, boolean strong) {
        // Out-of-range indices and non-server levels draw nothing, so callers may pass index + 1
        // without checking.
        if (index >= pattern.pulses() || !(self.level() instanceof ServerLevel level)) {
            return;
        }
        ParticleBatch batch = ParticleBatch.broadcast(level);
        // Samples a 13 by 13 grid covering plus or minus radius in steps of radius / 6; radius 6
        // gives one-block spacing. Only cells inside the pulse's shape get a particle.
        for (int a = -6; a <= 6; a++) {
            for (int b = -6; b <= 6; b++) {
                double side = a * radius / 6;
                double ahead = b * radius / 6;
                if (!pattern.contains(index, side, ahead, radius)) {
                    continue;
                }
                Vec3 p = world(side, ahead);
                // Strong marks (actual strikes) add vertical spread and speed to the ground
                // particle; previews lie flat and still.
                batch.particles(particle, p.x, p.y + 0.18, p.z, 1, 0, strong ? 0.3 : 0, 0, strong ? 0.025 : 0);
                // On strikes, every third diagonal cell also gets a taller column; the zero test
                // also holds for negative remainders.
                if (strong && ((a + b) % 3 == 0)) {
                    batch.particles(particle, p.x, p.y + 1.1, p.z, 2, 0.08, 0.35, 0.08, 0.02);
                }
            }
        }
        if (pattern == SequencePattern.TRIAD) {
            // TRIAD pulses 0, 1 and 2 sit at side offsets -0.6, 0 and +0.6 times the radius.
            Vec3 p = world((index - 1) * radius * 0.6, 0);
            AbilityEffects.ringAt(batch, p, particle, radius * 0.3, 20);
            if (strong) {
                AbilityEffects.layeredBurstAt(batch, p.add(0, 0.3, 0), particle, 16, radius * 0.15, 0.1);
            }
        } else if (pattern == SequencePattern.SURGE) {
            // SURGE rings grow by a third of the radius per pulse, so pulse 2 reaches the full
            // radius. A second ring trails 0.23 radius inside it, floored at 0.1.
            double outward = radius * (index + 1) / 3;
            AbilityEffects.ringAt(batch, centre, particle, outward, 28);
            AbilityEffects.ringAt(batch, centre, particle, Math.max(0.1, outward - radius * 0.23), 24);
        }
        shapes(self, batch, index, strong);
        batch.send();
    }

    /**
     * Previews get only a rune circle; strikes get pattern-specific shapes. The phase shifts by
     * 1.2 per pulse so consecutive pulses look offset.
     */
    private void shapes(DungeonMobEntity self, ParticleBatch b, int i, boolean hit) {
        double ph = CombatFx.phase(self) + i * 1.2;
        if (!hit) {
            CombatFx.runeCircle(b, centre, radius * 0.9, 5, ph);
            return;
        }
        double facing = Math.toRadians(self.getYRot());
        switch (pattern) {
            case TRIAD -> {
                Vec3 p = world((i - 1) * radius * 0.6, 0);
                CombatFx.impact(b, p, radius * 0.3, particle, true, ph);
            }
            case SURGE -> {
                double outward = radius * (i + 1) / 3;
                CombatFx.shockwave(b, centre, outward);
                CombatFx.shards(b, centre.add(0, 0.5, 0), 8, Math.min(0.5, outward * 0.08), 0.2, ph);
                CombatFx.aftermath(b, centre, outward, 8);
                if (i == pattern.pulses() - 1) {
                    CombatFx.flash(b, centre.add(0, 1, 0));
                }
            }
            case FAN -> {
                // FAN slashes step 32 degrees per pulse around pulse 1: pulse 0 at facing + 32,
                // pulse 1 at facing, pulse 2 at facing - 32.
                double dir = facing - Math.toRadians((i - 1) * 32);
                CombatFx.slash(b, centre.add(0, self.getBbHeight() * 0.55, 0), dir, 0, Math.min(11, radius * 1.2));
                CombatFx.shards(b, centre.add(0, 0.5, 0), 6, 0.28, 0.16, ph);
                CombatFx.aftermath(b, centre, radius * 0.5, 6);
            }
            case CROSS -> {
                // CROSS turns a quarter-pi per pulse and pairs each slash with a perpendicular
                // one, so successive pulses alternate between a plus and an X.
                double dir = facing - i * Math.PI / 4;
                double len = Math.min(11, radius * 1.2);
                Vec3 o = centre.add(0, self.getBbHeight() * 0.55, 0);
                CombatFx.slash(b, o, dir, 0, len);
                CombatFx.slash(b, o, dir - Math.PI / 2, 0, len);
                CombatFx.shards(b, centre.add(0, 0.5, 0), 8, 0.3, 0.18, ph);
                CombatFx.flash(b, o);
                CombatFx.aftermath(b, centre, radius * 0.5, 8);
            }
            default -> {
            }
        }
    }

    private void strike(DungeonMobEntity self, int i) {
        mark(self, i, true);
        AbilityEffects.sound(self, ModSounds.FX_CHIME.get(), 0.75f, 0.8f + i * 0.15f);
        // A square box spanning 1 block below to 2.5 blocks above the centre only pre-filters
        // candidates; the exact shape is checked below.
        AABB zone = new AABB(centre.x - radius, centre.y - 1, centre.z - radius, centre.x + radius, centre.y + 2.5, centre.z + radius);
        for (LivingEntity hit : AbilityEffects.enemiesIn(self, zone)) {
            // Casters that are not shadows skip ordinary dungeon mobs but can still hit shadows;
            // shadow casters hit every candidate returned.
            if (!(self instanceof DungeonShadowEntity) && hit instanceof DungeonMobEntity && !(hit instanceof DungeonShadowEntity)) {
                continue;
            }
            double dx = hit.getX() - centre.x;
            double dz = hit.getZ() - centre.z;
            // Inverse of world(): rotates the hit's offset back into pattern-local side and ahead
            // so it can be tested against the same shape.
            double side = dx * Math.cos(yaw) - dz * Math.sin(yaw);
            double ahead = dx * Math.sin(yaw) + dz * Math.cos(yaw);
            // Line of sight is checked from the caster, not from the pulse centre, even when TRIAD
            // centres on the target.
            if (pattern.contains(i, side, ahead, radius) && self.getSensing().hasLineOfSight(hit)) {
                self.dealDamage(hit, (float) (self.attackDamage() * multiplier));
            }
        }
    }
}
