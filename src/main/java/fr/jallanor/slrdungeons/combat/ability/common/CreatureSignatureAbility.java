/*
 * Fixes a shape's centre and heading when the cast starts, turns the caster to face that heading,
 * warns a targeted player, and redraws the shape as particles until the strike lands. The centre
 * and yaw stored in onStart are the state that mark and onExecute share, so onStart must run
 * before either of them. The hit test applies the inverse of the rotation that places the grid
 * points in the world, so a victim standing on a drawn point is inside the shape the damage uses.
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
 * The shared shape behind every creature's signature strike: a telegraphed
 * pattern drawn over the caster or the victim, a warning to the targeted
 * player, and one hit on whoever is still standing in it.
 */
public final class CreatureSignatureAbility extends MobAbility {
    private final SignaturePattern pattern;
    private final double radius;
    private final double multiplier;
    private final ParticleOptions particle;
    /**
     * Set in onStart and held for the rest of the cast; until then it is the world origin.
     */
    private Vec3 centre = Vec3.ZERO;
    /**
     * Heading in radians, the negation of the mob's yaw in degrees: a target straight along +Z
     * gives 0, and one along +X gives π/2, which turns the mob to yaw -90.
     */
    private double yaw;

    public CreatureSignatureAbility(AbilitySpec spec,
        SignaturePattern pattern, double radius, double multiplier,
        ParticleOptions particle) {
        super(spec);
        this.pattern = pattern;
        this.radius = radius;
        this.multiplier = multiplier;
        this.particle = particle;
    }

    /**
     * A signature is drawn once and held. Frozen, so it can be walked out of.
     */
    @Override
    public boolean tracksTargetWhileTelegraphing() {
        return false;
    }

    @Override
    public void onStart(DungeonMobEntity self, @Nullable LivingEntity target) {
        // Only SIGIL is centred on the victim; every other pattern, and SIGIL without a target, is
        // laid around the caster.
        centre = pattern == SignaturePattern.SIGIL && target != null ? target.position() : self.position();
        // atan2 takes the x offset first, so it measures the heading from +Z toward +X; without a
        // target the mob's current yaw is reused, negated to match.
        yaw = target == null ? Math.toRadians(-self.getYRot())
            : Math.atan2(target.getX() - self.getX(), target.getZ() - self.getZ());
        float facing = (float) -Math.toDegrees(yaw);
        self.setYRot(facing);
        self.setYBodyRot(facing);
        self.setYHeadRot(facing);
        AbilityEffects.sound(self, ModSounds.FX_CAST.get(), 0.65F, 1.15F);
        if (target instanceof ServerPlayer player) {
            // The true flag sends the text to the action bar; Locale.ROOT keeps the lowercased key
            // the same whatever the server locale.
            player.displayClientMessage(Component.translatable("slrdungeons.signature.warning",
                Component.translatable("slrdungeons.signature." + id()),
                Component.translatable("slrdungeons.signature.dodge." + pattern.name().toLowerCase(Locale.ROOT))), true);
        }
        mark(self);
    }

    @Override
    public void onTelegraphTick(DungeonMobEntity self, @Nullable LivingEntity target, int elapsed) {
        // onStart already drew the shape, so elapsed 0 is skipped and the redraws fall on ticks 8,
        // 16, 24 and so on.
        if (elapsed > 0 && elapsed % 8 == 0) {
            // A periodic re-draw keeps the shape legible without strobing
            mark(self);
        }
    }

    private void mark(DungeonMobEntity self) {
        if (self.level() instanceof ServerLevel level) {
            ParticleBatch grid = ParticleBatch.broadcast(level);
            // A 9 by 9 grid of local offsets from -radius to +radius in quarter-radius steps; with
            // radius 4 the points are one block apart, and the pattern keeps only those inside its
            // shape.
            for (int i = -4; i <= 4; i++) {
                for (int j = -4; j <= 4; j++) {
                    double x = i * radius / 4.0;
                    double z = j * radius / 4.0;
                    if (pattern.contains(x, z, radius)) {
                        // Rotates the local offset by yaw into world space; onExecute applies the
                        // inverse rotation to each victim.
                        double wx = centre.x + x * Math.cos(yaw) + z * Math.sin(yaw);
                        double wz = centre.z - x * Math.sin(yaw) + z * Math.cos(yaw);
                        grid.particles(particle, wx, centre.y + 0.18, wz, 1, 0.0, 0.0, 0.0, 0.0);
                    }
                }
            }
            // SIGIL and RING get a 24-point outline at the full radius, and RING also gets an
            // inner 16-point ring at half that radius.
            if (pattern == SignaturePattern.SIGIL || pattern == SignaturePattern.RING) {
                AbilityEffects.ringAt(grid, centre, particle, radius, 24);
                if (pattern == SignaturePattern.RING) {
                    AbilityEffects.ringAt(grid, centre, particle, radius * 0.5, 16);
                }
            }
            grid.send();
            // Cinematic: a rune circle and gathering energy over the marked area.
            ParticleBatch batch = CombatFx.audience(level, centre);
            if (batch != null) {
                CombatFx.runeCircle(batch, centre, radius, 6, CombatFx.phase(self));
                CombatFx.gather(batch, centre, radius * 0.7, 3, 0.6, CombatFx.phase(self));
                batch.send();
            }
        }
    }

    @Override
    public void onExecute(DungeonMobEntity self, @Nullable LivingEntity target) {
        // A final draw, so the shape a player sees at impact is the one being tested.
        mark(self);
        AbilityEffects.sound(self, ModSounds.FX_EXPLOSION.value(), 0.65F, 1.25F);
        AbilityEffects.burstAt(self, centre.add(0.0, 0.4, 0.0), particle, 12, 0.6, 0.04);
        if (self.level() instanceof ServerLevel level) {
            ParticleBatch batch = CombatFx.audience(level, centre);
            if (batch != null) {
                double phase = CombatFx.phase(self);
                CombatFx.impact(batch, centre, radius, particle, true, phase);
                // Only patterns other than SIGIL and RING get a slash; its fourth argument is 1.2
                // for LINE and 0 otherwise, and its length is radius times 1.2 capped at 10, so
                // radius 5 gives 6.
                if (pattern != SignaturePattern.SIGIL && pattern != SignaturePattern.RING) {
                    CombatFx.slash(batch, centre.add(0.0, self.getBbHeight() * 0.55, 0.0),
                        Math.toRadians(self.getYRot()),
                        pattern == SignaturePattern.LINE ? 1.2 : 0.0,
                        Math.min(10.0, radius * 1.2));
                }
                batch.send();
            }
        }
        // A coarse box around the area; the per-pattern test decides
        // who is actually inside the shape.
        AABB box = new AABB(centre.x - radius, centre.y - 1.0,
            centre.z - radius, centre.x + radius, centre.y + 2.5, centre.z + radius);
        for (LivingEntity victim : AbilityEffects.enemiesIn(self, box)) {
            // Casters that are not shadows spare other dungeon mobs that are not shadows.
            if (!(self instanceof DungeonShadowEntity) && victim instanceof DungeonMobEntity
                && !(victim instanceof DungeonShadowEntity)) {
                continue;
            }
            double dx = victim.getX() - centre.x;
            double dz = victim.getZ() - centre.z;
            // Inverse of the rotation in mark, so a victim standing on a drawn point maps back to
            // that point's local x and z.
            double x = dx * Math.cos(yaw) - dz * Math.sin(yaw);
            double z = dx * Math.sin(yaw) + dz * Math.cos(yaw);
            // Line of sight is also required, so a wall blocks the hit even inside the shape;
            // damage is attack damage times the multiplier, e.g. 8 times 1.5 gives 12.
            if (pattern.contains(x, z, radius) && self.getSensing().hasLineOfSight(victim)) {
                self.dealDamage(victim, (float) (self.attackDamage() * multiplier));
            }
        }
    }
}
