package fr.jallanor.slrdungeons.combat.damage;

import fr.jallanor.slrdungeons.army.ArmyOrders;
import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.fx.CombatFx;
import fr.jallanor.slrdungeons.endgame.monarch.NationalHunters;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.ParticleBatch;
import fr.jallanor.slrdungeons.util.SlrPlayers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Reusable gameplay + effect building blocks for abilities.
 * <p>
 *
 * <h3>Targeting</h3>
 * {@link #enemiesIn} is 360° and ignores walls. When the caster is a <strong>shadow</strong> it
 * obeys its owner's orders via {@link ArmyOrders#validTarget}.
 *
 * <h3>Effects</h3>
 * Visuals are server-side particle bursts, mostly gathered into a {@link ParticleBatch} and sent
 * once per call. Particle counts are small and fixed.
 */
public final class AbilityEffects {

    private AbilityEffects() {
    }

    /**
     * Living things worth a swing around {@code self}, never {@code self} itself.
     * <ul>
     *   <li><strong>National hunter ally</strong> caster — only hostile mobs ({@link Enemy}) that are
     *       not players, shadows or allies.</li>
     *   <li><strong>Shadow</strong> caster — only targets its owner's orders allow (players only when
     *       the owner is offline); besides that it must be an {@link Enemy}, a player or the caster's
     *       current target.</li>
     *   <li><strong>Other dungeon mobs</strong> — hit only when they are the caster's target or an
     *       ally.</li>
     *   <li>Entities of the caster's own type, and creative/spectator players, are always spared.</li>
     * </ul>
     */
    public static List<LivingEntity> enemiesIn(DungeonMobEntity self, AABB box) {
        List<LivingEntity> found = new ArrayList<>();
        ServerPlayer hunter = null;
        boolean soldier = self instanceof DungeonShadowEntity;
        // Off the server getServer() is null, and the shadow is then treated as ownerless.
        if (soldier && self.level().getServer() != null) {
            UUID owner = ((DungeonShadowEntity) self).ownerId();
            hunter = owner == null ? null : self.level().getServer().getPlayerList().getPlayer(owner);
        }
        for (LivingEntity target : self.level().getEntitiesOfClass(LivingEntity.class, box)) {
            if (target == self || !target.isAlive()) {
                continue;
            }
            // Allied casters decide entirely in this branch and skip every later check; players
            // never get through it.
            if (NationalHunters.isAlly(self)) {
                // Caster on the hunters' side: never hits players, shadows or other allies.
                if (!(target instanceof Player)
                        && !(target instanceof DungeonShadowEntity)
                        && !NationalHunters.isAlly(target)
                        && target instanceof Enemy) {
                    found.add(target);
                }
                continue;
            }
            if (soldier) {
                // With no online owner (offline, no owner id, or no server) every player is
                // skipped; otherwise the owner's orders alone decide whether the target is
                // allowed.
                boolean gate = hunter == null
                        ? target instanceof Player
                        : !ArmyOrders.validTarget(hunter, target);
                if (gate) {
                    continue;
                }
                // Past the orders, a shadow still hits only enemies, players or its current
                // target, so non-hostile creatures are spared unless targeted.
                if (!(target instanceof Enemy)
                        && !(target instanceof Player)
                        && target != self.getTarget()) {
                    continue;
                }
            }
            // Applies to shadows too, after their order checks, so no caster hits its own kind.
            if (target.getType() == self.getType()) {
                continue;
            }
            // Shadows are left out of this rule, so ordinary dungeon mobs may hit any shadow in
            // range.
            if (!soldier && target instanceof DungeonMobEntity && !(target instanceof DungeonShadowEntity)) {
                // Other dungeon mob: only hit when it is our explicit target or an ally.
                if (target != self.getTarget() && !NationalHunters.isAlly(target)) {
                    continue;
                }
            }
            if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
                continue;
            }
            found.add(target);
        }
        return found;
    }

    /**
     * Shared area hit: <strong>360°</strong>, ignoring walls ({@link #enemiesIn}), with flat damage.
     *
     * @return how many targets were hit
     */
    public static int damageAround(DungeonMobEntity self, double radius, float damage, float knockback) {
        AABB box = self.getBoundingBox().inflate(radius);
        double radiusSqr = radius * radius;
        int struck = 0;
        ParticleBatch sparks = null;
        for (LivingEntity target : enemiesIn(self, box)) {
            // The inflated box is a cube; this squared distance between positions trims it to a
            // sphere. Radius 4 compares against 16.
            if (target.distanceToSqr(self) > radiusSqr) {
                continue;
            }
            if (self.dealDamage(target, damage)) {
                applyKnockback(self, target, knockback);
                struck++;
                sparks = impactSpark(sparks, self, target, struck);
            }
        }
        if (sparks != null) {
            sparks.send();
        }
        return struck;
    }

    /**
     * Facing cone: hits {@link #enemiesIn} within {@code range}, in front of {@code self}, at most
     * {@code halfAngleDegrees} off the facing axis.
     *
     * @return how many targets were hit
     */
    public static int damageCone(DungeonMobEntity self, double range, double halfAngleDegrees, float damage, float knockback) {
        AABB box = self.getBoundingBox().inflate(range);
        // Pitch 0 keeps facing horizontal; only yaw aims the cone.
        Vec3 facing = Vec3.directionFromRotation(0.0F, self.getYRot()).normalize();
        // halfAngleDegrees 60 gives cosLimit 0.5, a 120-degree cone; 90 admits the whole front
        // half and 180 the full circle.
        double cosLimit = Math.cos(Math.toRadians(halfAngleDegrees));
        double rangeSqr = range * range;
        int struck = 0;
        ParticleBatch sparks = null;
        for (LivingEntity target : enemiesIn(self, box)) {
            if (target.distanceToSqr(self) > rangeSqr) {
                continue;
            }
            Vec3 toTarget = target.position().subtract(self.position()).normalize();
            // Flatten to the horizontal plane so height differences don't skew the cone.
            Vec3 flatFacing = new Vec3(facing.x, 0.0, facing.z).normalize();
            Vec3 flatTarget = new Vec3(toTarget.x, 0.0, toTarget.z).normalize();
            // A target straight above or below flattens to a zero vector, dot 0, so it is hit only
            // when halfAngleDegrees is at least 90.
            if (flatFacing.dot(flatTarget) < cosLimit) {
                continue;
            }
            if (self.dealDamage(target, damage)) {
                applyKnockback(self, target, knockback);
                struck++;
                sparks = impactSpark(sparks, self, target, struck);
            }
        }
        if (sparks != null) {
            sparks.send();
        }
        return struck;
    }

    /**
     * Forward box sweep: hits {@link #enemiesIn} inside a box centred {@code reach / 2} ahead of
     * {@code self}, its horizontal half-size the larger of {@code reach / 2} and {@code width / 2}.
     *
     * @return how many targets were hit
     */
    public static int damageInFront(DungeonMobEntity self, double reach, double width, float damage, float knockback) {
        Vec3 facing = Vec3.directionFromRotation(0.0F, self.getYRot()).normalize();
        // Centre the box ahead of the caster, at half its height.
        Vec3 centre = self.position().add(facing.scale(reach * 0.5)).add(0.0, self.getBbHeight() * 0.5, 0.0);
        // The box is axis-aligned and does not turn with facing. reach 4, width 2: centre 2 blocks
        // ahead, half-size max(2, 1) = 2, so facing along an axis it covers the 4 blocks ahead;
        // width only widens it when it exceeds reach. Vertically it spans 0.6 heights each side of
        // mid-height, from -0.1 to 1.1 heights.
        AABB box = new AABB(centre, centre).inflate(Math.max(reach * 0.5, width * 0.5),
                self.getBbHeight() * 0.6, Math.max(reach * 0.5, width * 0.5));
        int struck = 0;
        ParticleBatch sparks = null;
        // No distance check here: anything the box returns is hit.
        for (LivingEntity target : enemiesIn(self, box)) {
            if (self.dealDamage(target, damage)) {
                applyKnockback(self, target, knockback);
                struck++;
                sparks = impactSpark(sparks, self, target, struck);
            }
        }
        if (sparks != null) {
            sparks.send();
        }
        return struck;
    }

    /** Only the first this-many hits of a swing get an impact spark. */
    private static final int MAX_IMPACT_SPARKS = 6;

    /**
     * A short, <strong>bounded</strong> spark of crit particles on a freshly struck target.
     * Returns the {@code batch} to keep feeding (created on the first real spark); pass it back for
     * the next call and send it when the swing ends. Hits past {@link #MAX_IMPACT_SPARKS} get no spark.
     */
    @Nullable
    public static ParticleBatch impactSpark(@Nullable ParticleBatch batch, DungeonMobEntity self, LivingEntity victim, int struck) {
        // struck is counted before this call, so the first hit passes 1 and hits 1 to 6 get
        // sparks. Off a ServerLevel no batch is ever created, and the caller's null check skips
        // send().
        if (struck > MAX_IMPACT_SPARKS || !(self.level() instanceof ServerLevel level)) {
            return batch;
        }
        ParticleBatch out = batch != null ? batch : ParticleBatch.broadcast(level);
        // Spark radius is 0.4 of the victim's width, at least 0.3: a 0.6-wide victim gets 0.3, a
        // 2-wide one 0.8.
        double radius = Math.max(0.3, victim.getBbWidth() * 0.4);
        out.particles(ParticleTypes.CRIT, victim.getX(), victim.getY() + victim.getBbHeight() * 0.55,
                victim.getZ(), 8, radius, victim.getBbHeight() * 0.25, radius, 0.35);
        return out;
    }

    /** Pushes {@code target} directly away from {@code self} (no-op for non-positive strength). */
    public static void applyKnockback(DungeonMobEntity self, LivingEntity target, float strength) {
        if (strength <= 0.0F) {
            return;
        }
        double dx = target.getX() - self.getX();
        double dz = target.getZ() - self.getZ();
        if (dx == 0.0 && dz == 0.0) {
            // Standing exactly on the caster: pick a random horizontal escape so it still moves.
            dx = (self.getRandom().nextDouble() - 0.5) * 0.01;
            dz = (self.getRandom().nextDouble() - 0.5) * 0.01;
        }
        // knockback() pushes along the given direction's negation, so feed (-dx, -dz).
        target.knockback(strength, -dx, -dz);
    }

    /**
     * Growing telegraph ring under {@code self}. Call once per wind-up frame with an increasing
     * {@code progress} (0→1) so the ring visibly expands toward {@code maxRadius}.
     */
    public static void telegraphRing(DungeonMobEntity self, ParticleOptions particle, double maxRadius, double progress, int points) {
        if (!(self.level() instanceof ServerLevel level)) {
            return;
        }
        // progress is clamped to 0.05..1, so the first frame still draws a 5% ring and overshoot
        // never grows past maxRadius.
        double radius = maxRadius * Math.max(0.05, Math.min(1.0, progress));
        ParticleBatch batch = ParticleBatch.broadcast(level);
        // points 0 draws nothing; 12 points sit 30 degrees apart.
        for (int i = 0; i < points; i++) {
            double angle = (Math.PI * 2.0) / points * i;
            double x = self.getX() + Math.cos(angle) * radius;
            double z = self.getZ() + Math.sin(angle) * radius;
            batch.particles(particle, x, self.getY() + 0.1, z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        batch.send();
    }

    /**
     * A counted burst around {@code self}'s chest. Keep {@code count} small and {@code spread}
     * modest.
     */
    public static void burst(DungeonMobEntity self, ParticleOptions particle, int count, double spread, double speed) {
        if (!(self.level() instanceof ServerLevel level)) {
            return;
        }
        // Vertical spread is half the horizontal, flattening the cloud.
        level.sendParticles(particle, self.getX(), self.getY() + self.getBbHeight() * 0.5, self.getZ(),
                count, spread, spread * 0.5, spread, speed);
    }

    /** A counted burst at an arbitrary point. */
    public static void burstAt(DungeonMobEntity self, Vec3 position, ParticleOptions particle,
                               int count, double spread, double speed) {
        if (!(self.level() instanceof ServerLevel level)) {
            return;
        }
        level.sendParticles(particle, position.x, position.y, position.z, count,
                spread, spread * 0.5, spread, speed);
    }

    /** {@link #burstAt(DungeonMobEntity, Vec3, ParticleOptions, int, double, double)} through
     *  a {@link ParticleBatch} — fold into a broadcast that is already carrying the cast's other FX. */
    public static void burstAt(ParticleBatch batch, Vec3 position, ParticleOptions particle,
                               int count, double spread, double speed) {
        batch.particles(particle, position.x, position.y, position.z, count,
                spread, spread * 0.5, spread, speed);
    }

    /** Plays a hostile sound at {@code self}'s position. */
    public static void sound(DungeonMobEntity self, SoundEvent sound, float volume, float pitch) {
        self.level().playSound(null, self.getX(), self.getY(), self.getZ(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * Launches {@code self} horizontally toward {@code target} with {@code vertical} upward velocity.
     * No-op without a target or when the target is directly above or below.
     */
    public static void launchToward(DungeonMobEntity self, @Nullable LivingEntity target, double horizontal, double vertical) {
        if (target == null) {
            return;
        }
        Vec3 delta = target.position().subtract(self.position());
        Vec3 flat = new Vec3(delta.x, 0.0, delta.z);
        // Under 0.01 blocks of horizontal gap there is no usable direction, so the launch is
        // skipped rather than normalising a near-zero vector.
        if (flat.lengthSqr() < 1.0e-4) {
            return;
        }
        Vec3 dir = flat.normalize();
        self.setDeltaMovement(dir.x * horizontal, vertical, dir.z * horizontal);
        // Flags the velocity change so it is synced to clients.
        self.hasImpulse = true;
    }

    /**
     * Leaps toward {@code destination}: a vertical pop of {@code lift} plus a capped horizontal
     * speed sized to the gap.
     */
    public static void leapTo(DungeonMobEntity self, Vec3 destination, double lift) {
        Vec3 delta = destination.subtract(self.position());
        Vec3 flat = new Vec3(delta.x, 0.0, delta.z);
        double distance = flat.length();
        // With no horizontal gap the leap is a straight vertical pop, which also avoids
        // normalising a zero vector.
        if (distance < 1.0e-4) {
            self.setDeltaMovement(0.0, lift, 0.0);
            self.hasImpulse = true;
            return;
        }
        // Roughly drive toward the target at a capped speed; gravity brings it down near the goal.
        double speed = Math.min(1.6, distance / Math.max(6.0, 2.0 * lift / 0.08));
        Vec3 dir = flat.normalize();
        self.setDeltaMovement(dir.x * speed, lift, dir.z * speed);
        self.hasImpulse = true;
    }

    /** Whether {@code elapsed} falls on one of the {@code frames} evenly spaced wind-up frames. */
    public static boolean isRevealFrame(int elapsed, int totalTicks, int frames) {
        // frames and step are floored at 1 so zero inputs cannot divide by zero. totalTicks 20,
        // frames 4 gives step 5, true at elapsed 0, 5, 10, 15 and 20; with totalTicks below frames
        // every tick is a frame.
        int step = Math.max(1, totalTicks / Math.max(1, frames));
        return elapsed % step == 0;
    }

    /** Normalised 0..1 wind-up progress for a frame counter (feeds {@link #telegraphRing}). */
    public static double telegraphProgress(int elapsed, int totalTicks, int frames) {
        int total = Math.max(1, totalTicks);
        int step = Math.max(1, total / Math.max(1, frames));
        // last is the final reveal frame before totalTicks, so the ring reaches full size on that
        // frame. totalTicks 20, frames 4: step 5, last (19 / 5) * 5 = 15; elapsed 10 gives 0.67,
        // elapsed 15 gives 1.0.
        int last = ((total - 1) / step) * step;
        // A single frame or a one-tick wind-up leaves last at 0; the ring is then drawn at full
        // size at once instead of dividing by zero.
        if (last <= 0) {
            return 1.0;
        }
        return Math.min(1.0, (double) elapsed / (double) last);
    }

    /** Ring of particles at an arbitrary {@code centre}. No-op for a vanishing radius. */
    public static void ringAt(DungeonMobEntity self, Vec3 centre, ParticleOptions particle,
                              double radius, int points) {
        // Checked here too so no batch is built for a ring that would draw nothing.
        if (!(self.level() instanceof ServerLevel level) || radius <= 0.05) {
            return;
        }
        ParticleBatch batch = ParticleBatch.broadcast(level);
        ringAt(batch, centre, particle, radius, points);
        batch.send();
    }

    /**
     * Ring of particles at an arbitrary {@code centre} into a caller's {@link ParticleBatch}.
     * No-op for a vanishing radius.
     */
    public static void ringAt(ParticleBatch batch, Vec3 centre, ParticleOptions particle,
                              double radius, int points) {
        if (radius <= 0.05) {
            return;
        }
        for (int i = 0; i < points; i++) {
            double angle = (Math.PI * 2.0) / points * i;
            double x = centre.x + Math.cos(angle) * radius;
            double z = centre.z + Math.sin(angle) * radius;
            batch.particles(particle, x, centre.y + 0.15, z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * A thicker layered impact burst at the caster's chest: the core particle plus crits and smoke.
     * Bounded — three small counts only.
     */
    public static void layeredBurst(DungeonMobEntity self, ParticleOptions coreParticle,
                                    int coreCount, double spread, double speed) {
        if (!(self.level() instanceof ServerLevel level)) {
            return;
        }
        ParticleBatch batch = ParticleBatch.broadcast(level);
        layeredBurstAt(batch, new Vec3(self.getX(), self.getY() + self.getBbHeight() * 0.5, self.getZ()),
                coreParticle, coreCount, spread, speed);
        batch.send();
    }

    /** {@link #layeredBurst} at an arbitrary {@code position} instead of the caster's chest. */
    public static void layeredBurstAt(DungeonMobEntity self, Vec3 position, ParticleOptions coreParticle,
                                      int coreCount, double spread, double speed) {
        if (!(self.level() instanceof ServerLevel level)) {
            return;
        }
        ParticleBatch batch = ParticleBatch.broadcast(level);
        layeredBurstAt(batch, position, coreParticle, coreCount, spread, speed);
        batch.send();
    }

    /** {@link #layeredBurst} into a caller's {@link ParticleBatch} (three small counted bursts). */
    public static void layeredBurstAt(ParticleBatch batch, Vec3 position, ParticleOptions coreParticle,
                                      int coreCount, double spread, double speed) {
        batch.particles(coreParticle, position.x, position.y, position.z, coreCount,
                spread, spread * 0.5, spread, speed);
        // Crit and smoke counts are fixed at 6 and 5; only coreCount varies per call.
        batch.particles(ParticleTypes.CRIT, position.x, position.y, position.z, 6,
                spread * 0.6, spread * 0.4, spread * 0.6, 0.20);
        batch.particles(ParticleTypes.SMOKE, position.x, position.y, position.z, 5,
                spread * 0.8, spread * 0.3, spread * 0.8, 0.02);
    }

    // ------------------------------------------------------------------ warning telegraph

    /** The warning ring's dust — crimson. */
    private static final DustParticleOptions WARNING_DUST =
            new DustParticleOptions(new Vector3f(1.0F, 0.12F, 0.08F), 1.8F);

    /** Players farther than this from both the ring centre and the caster get no warning. */
    private static final double WARNING_RANGE = 32.0D;

    /** Clamp for the drawn ring radius around the caster. */
    private static final double WARNING_MIN_RADIUS = 1.5D;
    private static final double WARNING_MAX_RADIUS = 10.0D;

    /** An aimed telegraph ignores the cast radius and shows a small ring on the locked target. */
    private static final double WARNING_TARGET_RADIUS = 1.5D;

    /** Target arc length between ring points. */
    private static final double WARNING_ARC = 2.5D;

    private static final int WARNING_MIN_POINTS = 6;
    private static final int WARNING_MAX_POINTS = 12;

    /** Dust motes emitted at each ring point. */
    private static final int WARNING_MOTES = 4;

    /** Closing ring (just before impact): brighter, larger dust plus a shockwave ring. */
    private static final DustParticleOptions WARNING_DUST_CLOSING =
            new DustParticleOptions(new Vector3f(1.0F, 0.55F, 0.30F), 2.6F);

    private static final int WARNING_MOTES_CLOSING = 6;

    /** How many ticks before impact the closing ring is shown. */
    private static final int CLOSING_LEAD = 5;

    /** Casts with a shorter telegraph get no closing cue from {@link #telegraphImpact}. */
    private static final int CLOSING_MIN_TELEGRAPH = 12;

    /** Draws the warning ring for a cast that is winding up. */
    public static void telegraphWarning(DungeonMobEntity self, AbilitySpec spec, @Nullable LivingEntity target) {
        drawWarning(self, spec, target, false);
    }

    /** Ticks before impact at which the closing cue is due. */
    public static int closingLead() {
        return CLOSING_LEAD;
    }

    /**
     * Draws the closing "dodge now" ring, but only for casts whose telegraph lasts at least
     * {@link #CLOSING_MIN_TELEGRAPH} ticks.
     */
    public static void telegraphImpact(DungeonMobEntity self, AbilitySpec spec, @Nullable LivingEntity target) {
        // Wind-ups under 12 ticks get only the first warning ring.
        if (spec.telegraphTicks() < CLOSING_MIN_TELEGRAPH) {
            return;
        }
        drawWarning(self, spec, target, true);
    }

    /**
     * Shared ring drawer for both warning hooks. {@code closing} selects the impact pulse: brighter
     * dust, more motes, tighter scatter, a shockwave ring and a different sound.
     */
    private static void drawWarning(DungeonMobEntity self, AbilitySpec spec,
                                    @Nullable LivingEntity target, boolean closing) {
        // No wind-up means nothing to warn about; shadows never warn.
        // Aimed casts (a minimum range or a range beyond the ring clamp) draw a small ring on the
        // target; the others draw a ring around the caster sized to the cast range.
        if (spec.telegraphTicks() <= 0 || self instanceof DungeonShadowEntity
                || !(self.level() instanceof ServerLevel level)) {
            return;
        }
        // A cast counts as aimed when it has a minimum range or reaches past the 10-block ring
        // clamp. An aimed cast without a target falls back to a ring around the caster, so its
        // radius is clamped to 10.
        boolean aimed = spec.minRange() > 0.0D || spec.maxRange() > WARNING_MAX_RADIUS;
        Vec3 centre = aimed && target != null ? target.position() : self.position();
        // Non-aimed radius follows maxRange clamped to 1.5..10: a 4-block cast draws a 4-block
        // ring, a 0.5-block cast a 1.5-block ring.
        double radius = aimed && target != null ? WARNING_TARGET_RADIUS
                : Math.max(WARNING_MIN_RADIUS, Math.min(WARNING_MAX_RADIUS, spec.maxRange()));
        // Nobody within reading distance (of the centre OR the caster) -> nobody gets the packets.
        List<ServerPlayer> warned = new ArrayList<>(2);
        double rangeSqr = WARNING_RANGE * WARNING_RANGE;
        // Either distance qualifies, so an aimed ring far from the caster still reaches players
        // standing near either end.
        for (ServerPlayer player : SlrPlayers.in(level)) {
            if (player.distanceToSqr(centre) <= rangeSqr
                    || player.distanceToSqr(self) <= rangeSqr) {
                warned.add(player);
            }
        }
        if (warned.isEmpty()) {
            return;
        }
        double circumference = Math.PI * 2.0D * radius;
        // Ring points come from the circumference at one per 2.5 blocks, clamped to 6..12. Radius
        // 4 gives 25.1 / 2.5 = 10.05, ceil 11 points; radius 1.5 gives 4, raised to 6; radius 10
        // gives 26, capped at 12.
        int points = Math.max(WARNING_MIN_POINTS,
                Math.min(WARNING_MAX_POINTS, (int) Math.ceil(circumference / WARNING_ARC)));
        // Scatter scales with the point spacing so neighbouring dots blend into a line.
        double scatter = Math.max(0.08D, Math.min(0.5D, circumference / points / 4.0D)) * (closing ? 0.5D : 1.0D);
        ParticleBatch batch = ParticleBatch.to(level, warned);
        // Closing ring reads punchier: brighter dust and more motes per point.
        var dust = closing ? WARNING_DUST_CLOSING : WARNING_DUST;
        int motes = closing ? WARNING_MOTES_CLOSING : WARNING_MOTES;
        for (int i = 0; i < points; i++) {
            double angle = (Math.PI * 2.0D) / points * i;
            double x = centre.x + Math.cos(angle) * radius;
            double z = centre.z + Math.sin(angle) * radius;
            batch.particles(dust, false, x, centre.y + 0.1D, z,
                    motes, scatter, 0.02D, scatter, 0.0D);
        }
        // Only the closing pulse adds the shockwave, so the two cues read distinct.
        if (closing) {
            CombatFx.shockwave(batch, centre, radius);
        }
        // Boss-like casts read louder/lower; routine pack casts stay softer.
        boolean grand = self.tier().isBossLike();
        float pitch = closing ? (grand ? 1.4F : 1.9F) : (grand ? 0.7F : 1.3F);
        float volume = closing ? (grand ? 2.2F : 1.2F) : (grand ? 2.0F : 1.0F);
        Holder<SoundEvent> sound = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(ModSounds.FX_CAST.get());
        // The sound rides in the same batch, so only the warned players hear it; each packet gets
        // a fresh seed from the level random.
        long seed = level.getRandom().nextLong();
        batch.packet(new ClientboundSoundPacket(sound, SoundSource.HOSTILE, self.getX(), self.getY(), self.getZ(),
                volume, pitch, seed));
        batch.send();
    }
}
