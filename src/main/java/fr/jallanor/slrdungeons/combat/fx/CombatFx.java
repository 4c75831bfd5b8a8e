package fr.jallanor.slrdungeons.combat.fx;

import fr.jallanor.slrdungeons.registry.ModParticles;
import fr.jallanor.slrdungeons.util.ParticleBatch;
import fr.jallanor.slrdungeons.util.SlrPlayers;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The shared combat particle vocabulary.
 *
 * <p>Every combat event is drawn from a small set of primitives:
 * <ul>
 *   <li><b>Shockwave</b> - an expanding ground ring;</li>
 *   <li><b>Slash</b> - a blade arc;</li>
 *   <li><b>Shards</b> - splinters bursting outward;</li>
 *   <li><b>Deflect</b> - a parry ward with sparks;</li>
 *   <li><b>Aftermath</b> - drifting wisps and soul embers settling.</li>
 * </ul>
 * Composition is done by {@link #impact}, {@link #strike}, {@link #deathblow}
 * and friends so entities never hand-roll particle counts.
 *
 * <p>Spawns are sent as a {@link ParticleBatch} to the players within
 * {@link #AUDIENCE} blocks of the spawn point.
 */
public final class CombatFx {

	/** The audience radius every spawn is sized against. */
	public static final double AUDIENCE = 48.0;
	/** Effects at or past this size are sent with the far flag. */
	private static final double FAR_RING = 7.0;
	/** The smallest tilt a slash is drawn with. */
	private static final double MIN_LEAN = 0.45;

	private CombatFx() {
	}

	/** True when at least one player is within {@link #AUDIENCE} blocks of {@code at}. */
	public static boolean anyoneNear(ServerLevel level, Vec3 at) {
		// The range is compared squared to avoid a square root: 48 * 48 = 2304.
		double rangeSqr = AUDIENCE * AUDIENCE;
		for (ServerPlayer player : SlrPlayers.in(level)) {
			if (player.distanceToSqr(at) <= rangeSqr)
				return true;
		}
		return false;
	}

	/**
	 * Collects the players a batch for {@code at} should reach, or null when
	 * nobody is close.
	 */
	@Nullable
	public static ParticleBatch audience(ServerLevel level, Vec3 at) {
		// The list is only allocated once a player is in range, so the usual empty case allocates
		// nothing.
		List<ServerPlayer> near = null;
		double rangeSqr = AUDIENCE * AUDIENCE;
		for (ServerPlayer player : SlrPlayers.in(level)) {
			if (player.distanceToSqr(at) <= rangeSqr) {
				if (near == null)
					near = new ArrayList<>(2);
				near.add(player);
			}
		}
		// This returns null rather than an empty batch, so every caller must check before drawing.
		return near == null ? null : ParticleBatch.to(level, near);
	}

	// =========================================================== primitives

	/** An expanding ring on the ground plane, sized by {@code radius}. */
	public static void shockwave(ParticleBatch batch, Vec3 at, double radius) {
		// Radii of 0.05 or less, including negative ones, draw nothing.
		if (radius <= 0.05)
			return;
		// With a count of 0, the three velocity fields carry data; here the first one is the
		// radius. The far flag is set from radius 7 up.
		batch.particles(ModParticles.SHOCKWAVE.get(), radius >= FAR_RING,
				at.x, at.y + 0.05, at.z, 0, radius, 0.0, 0.0, 1.0);
	}

	/** Two concentric shockwaves, the inner one at 55% of the radius. */
	public static void doubleShockwave(ParticleBatch batch, Vec3 at, double radius) {
		shockwave(batch, at, radius);
		// The inner ring is raised 0.02 so the two rings don't sit on one plane. A radius of 0.09
		// or less skips the inner ring, because 0.55 of it falls under 0.05.
		shockwave(batch, at.add(0.0, 0.02, 0.0), radius * 0.55);
	}

	/**
	 * A blade arc: {@code yaw} turns it to face the striker's way, {@code tilt}
	 * gives the cut direction, {@code size} the blade length. The tilt is
	 * pushed out to at least +/-{@link #MIN_LEAN}.
	 */
	public static void slash(ParticleBatch batch, Vec3 at, double yaw, double tilt, double size) {
		batch.particles(ModParticles.SLASH.get(), size >= FAR_RING,
				at.x, at.y, at.z, 0, yaw, lean(tilt), size, 1.0);
	}

	/**
	 * Tilts closer to zero than 0.45 keep their sign and are pushed out to 0.45. For example, 0.2
	 * becomes 0.45 and -0.1 becomes -0.45. A tilt of exactly 0.0 goes positive.
	 */
	private static double lean(double tilt) {
		if (Math.abs(tilt) >= MIN_LEAN)
			return tilt;
		return tilt < 0.0 ? -MIN_LEAN : MIN_LEAN;
	}

	/** A blade arc across the striker's front, following their facing. */
	public static void slashFrom(ParticleBatch batch, LivingEntity self, double tilt, double size, double forward) {
		double yaw = Math.toRadians(self.getYRot());
		// A pitch of 0 keeps the facing horizontal, so the forward offset never lifts or drops the
		// arc.
		Vec3 facing = Vec3.directionFromRotation(0.0F, self.getYRot()).normalize();
		Vec3 at = self.position().add(facing.scale(forward)).add(0.0, self.getBbHeight() * 0.62, 0.0);
		slash(batch, at, yaw, tilt, size);
	}

	/** Splinters bursting outward around {@code at}; {@code phase} rotates the ring. */
	public static void shards(ParticleBatch batch, Vec3 at, int count, double speed, double lift, double phase) {
		if (count <= 0)
			return;
		for (int i = 0; i < count; i++) {
			// Shards are spaced evenly: 8 shards sit 45 degrees apart, and phase turns the whole
			// ring.
			double angle = phase + i * Mth.TWO_PI / count;
			batch.particles(ModParticles.SHADOW_SHARD.get(), false, at.x, at.y, at.z, 0,
					Math.cos(angle) * speed, lift, Math.sin(angle) * speed, 1.0);
		}
	}

	/** A parry: the glowing ward plus a quick spark sheet. */
	public static void deflect(ParticleBatch batch, Vec3 at) {
		batch.particles(ModParticles.DEFLECT.get(), false, at.x, at.y, at.z, 0, 0.0, 0.0, 0.0, 1.0);
		batch.particles(ModParticles.SPARK.get(), false, at.x, at.y, at.z, 22, 0.05, 0.05, 0.05, 0.30);
	}

	/** A peril mark of the given size over a target. */
	public static void peril(ParticleBatch batch, Vec3 over, double size) {
		batch.particles(ModParticles.PERIL.get(), true, over.x, over.y, over.z, 0, size, 0.0, 0.0, 1.0);
	}

	/** Posture broken: parry ward + spark sheet + shard burst at the chest, double shockwave underfoot. */
	public static void postureBreak(ParticleBatch batch, Vec3 chest, Vec3 feet, double radius) {
		// A posture break always uses the far flag, whatever the radius.
		batch.particles(ModParticles.DEFLECT.get(), true, chest.x, chest.y, chest.z, 0, 0.0, 0.0, 0.0, 1.0);
		batch.particles(ModParticles.SPARK.get(), true, chest.x, chest.y, chest.z, 44, 0.08, 0.08, 0.08, 0.42);
		shards(batch, chest, 10, 0.30, 0.12, 0.0);
		doubleShockwave(batch, feet, radius);
	}

	// ======================================================= signatures

	/**
	 * The death blow: one continuous blade stroke from above the victim's
	 * shoulder, through the body, to below their opposite hip - beaded trail
	 * particles with a brighter, thinner crest - then shards and the ground
	 * aftermath. Drawn across the line from the dealer to the victim.
	 */
	public static void deathblow(ParticleBatch batch, LivingEntity victim, Entity dealer) {
		Vec3 chest = victim.position().add(0.0, victim.getBbHeight() * 0.58, 0.0);
		Vec3 towards = new Vec3(victim.getX() - dealer.getX(), 0.0, victim.getZ() - dealer.getZ());
		// When the dealer stands within 0.01 blocks of the victim horizontally, the offset has no
		// usable direction and cannot be normalized, so the dealer's facing is used instead.
		if (towards.lengthSqr() < 1.0E-4)
			towards = Vec3.directionFromRotation(0.0F, dealer.getYRot());
		towards = towards.normalize();
		// A horizontal axis perpendicular to that facing.
		Vec3 right = new Vec3(-towards.z, 0.0, towards.x);
		// The diagonal sweep: the stroke runs from above one shoulder to below
		// the opposite hip, set back toward the dealer. Scaled by the victim's
		// size so a large victim's finisher reads at their scale.
		double half = Math.max(0.6, victim.getBbWidth() * 0.75);
		// Both ends are set back by half the victim's width toward the dealer, so the stroke
		// crosses the near side of the body rather than its centre. The half-span floor of 0.6
		// wins below a width of 0.8: width 0.6 gives 0.6, width 2.0 gives 1.5.
		Vec3 from = chest.add(right.scale(half)).add(0.0, half * 0.7, 0.0).subtract(towards.scale(victim.getBbWidth() * 0.5));
		Vec3 to   = chest.subtract(right.scale(half)).subtract(0.0, half * 0.7, 0.0).subtract(towards.scale(victim.getBbWidth() * 0.5));
		// Stroke thickness follows height and is kept within 0.20 to 0.50. Height 1.8 gives 0.248,
		// height 1.0 rises to 0.20, and height 7 falls to 0.50.
		double size = Mth.clamp(0.14 + victim.getBbHeight() * 0.06, 0.20, 0.50);

		// ---- The single stroke: core + bright crest, beaded along the sweep.
		int beads = 40;
		// The loop bound includes both ends, so there are 41 beads and 82 trail particles.
		for (int i = 0; i <= beads; i++) {
			double t = (double) i / beads;
			double x = Mth.lerp(t, from.x, to.x);
			double y = Mth.lerp(t, from.y, to.y);
			double z = Mth.lerp(t, from.z, to.z);
			// Deep red core.
			batch.particles(ModParticles.TRAIL.get(), true, x, y, z, 0, 0x00E0202A, size, 0.0, 1.0);
			// White crest, thinner than the core.
			batch.particles(ModParticles.TRAIL.get(), true, x, y, z, 0, 0x00FFFFFF, size * 0.40, 0.0, 1.0);
		}
		// Shards thrown clear of the finishing stroke.
		shards(batch, chest, 8, 0.26, 0.08, 0.0);
		// The aftermath spread never drops below 1, even for narrow victims.
		aftermath(batch, victim.position(), Math.max(1.0, victim.getBbWidth()), 5);
	}

	/**
	 * Scatters block particles of the ground under and around {@code at}, so
	 * a crushing impact visibly breaks up the floor.
	 */
	public static void debris(ParticleBatch batch, Vec3 at, double radius) {
		// A small ring of points around the centre plus the centre itself.
		for (int i = -1; i < 6; i++) {
			// Index -1 is the centre, with r = 0. Indices 0 to 5 are six points 60 degrees apart,
			// offset by 0.4 rad, at 0.6 of the radius.
			double angle = i * Mth.TWO_PI / 6.0 + 0.4;
			double r = i < 0 ? 0.0 : radius * 0.6;
			double x = at.x + Math.cos(angle) * r;
			double z = at.z + Math.sin(angle) * r;
			// The block just below, or the one under it when that is air.
			BlockPos below = BlockPos.containing(x, at.y - 0.25, z);
			BlockState ground = batch.level().getBlockState(below);
			if (ground.isAir()) {
				below = below.below();
				ground = batch.level().getBlockState(below);
			}
			// Air and blocks not drawn with the MODEL render shape are skipped.
			if (ground.isAir() || ground.getRenderShape() != RenderShape.MODEL)
				continue;
			batch.particles(new BlockParticleOption(ParticleTypes.BLOCK, ground), radius >= FAR_RING,
					x, below.getY() + 1.1, z, i < 0 ? 14 : 6, 0.35, 0.10, 0.35, 0.30);
		}
	}

	/** A vanilla flash burst. */
	public static void flash(ParticleBatch batch, Vec3 at) {
		batch.particles(ParticleTypes.FLASH, true, at.x, at.y, at.z, 1, 0.0, 0.0, 0.0, 0.0);
	}

	/** A circle of violet runes on the ground. */
	public static void runeCircle(ParticleBatch batch, Vec3 centre, double radius, int count, double phase) {
		if (count <= 0)
			return;
		for (int i = 0; i < count; i++) {
			double angle = phase + i * Mth.TWO_PI / count;
			batch.particles(ModParticles.VIOLET_RUNE.get(), radius >= FAR_RING,
					centre.x + Math.cos(angle) * radius, centre.y + 0.15, centre.z + Math.sin(angle) * radius,
					0, 0.0, 0.01, 0.0, 1.0);
		}
	}

	/**
	 * A casting burst: shadow wisps converging from the circle toward
	 * {@code at}, with embers at the core - the windup gather.
	 */
	public static void gather(ParticleBatch batch, Vec3 at, double radius, int arms, double progress, double phase) {
		// The ring closes as progress goes from 0 to 1. For a radius of 4, progress 0 gives 4,
		// progress 0.5 gives 2.7, and progress 1 gives 1.4. Progress is clamped first, and the
		// reach never drops below 0.35.
		double reach = Math.max(0.35, radius * (1.0 - 0.65 * Mth.clamp((float) progress, 0.0F, 1.0F)));
		// An arm count of zero or less still draws one arm.
		for (int i = 0; i < Math.max(1, arms); i++) {
			double angle = phase + i * Mth.TWO_PI / Math.max(1, arms);
			double cos = Math.cos(angle);
			double sin = Math.sin(angle);
			// Negative speed inverts the wisp motion: moving toward the source
			// makes the particles appear to converge there - "gathering".
			batch.particles(ModParticles.SHADOW_WISP.get(), false,
					at.x + cos * reach, at.y + 0.15, at.z + sin * reach, 0,
					-cos * 0.08, 0.03, -sin * 0.08, 1.0);
		}
		batch.particles(ModParticles.SOUL_EMBER.get(), false,
				at.x, at.y + 0.20, at.z, 4, radius * 0.25, 0.15, radius * 0.25, 0.04);
	}

	/**
	 * The quiet settling after a blow: wisps drifting off the ground and a
	 * few embers.
	 */
	public static void aftermath(ParticleBatch batch, Vec3 at, double radius, int wisps) {
		batch.particles(ModParticles.SHADOW_WISP.get(), false,
				at.x, at.y + 0.25, at.z, wisps, radius * 0.35, 0.20, radius * 0.35, 0.03);
		batch.particles(ModParticles.SOUL_EMBER.get(), false,
				at.x, at.y + 0.40, at.z, Math.max(2, wisps / 2), radius * 0.30, 0.35, radius * 0.30, 0.05);
	}

	/**
	 * The standard area impact: shockwave + shard burst + an element burst +
	 * aftermath.
	 * @param element an optional particle carrying the hit's flavour
	 * @param grand a finisher: doubles the shockwave, adds a flash and
	 *        ground debris
	 */
	public static void impact(ParticleBatch batch, Vec3 at, double radius, @Nullable ParticleOptions element,
			boolean grand, double phase) {
		if (grand)
			doubleShockwave(batch, at, radius);
		else
			shockwave(batch, at, radius);
		// Shard speed grows by 0.04 per block of radius and stops at 0.5. Radius 3 gives 0.28, and
		// any radius of 8.5 or more gives 0.5.
		shards(batch, at.add(0.0, 0.45, 0.0), grand ? 12 : 8, Math.min(0.5, 0.16 + radius * 0.04), grand ? 0.26 : 0.18, phase);
		if (element != null)
			batch.particles(element, radius >= FAR_RING, at.x, at.y + 0.2, at.z, grand ? 18 : 10,
					radius * 0.45, 0.15, radius * 0.45, 0.08);
		aftermath(batch, at, radius, grand ? 10 : 6);
		if (grand) {
			flash(batch, at.add(0.0, 1.0, 0.0));
			debris(batch, at, radius);
		}
	}

	/**
	 * A hit on a single victim: shards + an optional element burst + embers,
	 * and optionally a flash.
	 */
	public static void strike(ParticleBatch batch, LivingEntity victim, @Nullable ParticleOptions element,
			boolean withFlash, double phase) {
		Vec3 at = victim.position().add(0.0, victim.getBbHeight() * 0.55, 0.0);
		shards(batch, at, 6, 0.22, 0.06, phase);
		if (element != null)
			batch.particles(element, false, at.x, at.y, at.z, 8,
					victim.getBbWidth() * 0.4, victim.getBbHeight() * 0.25, victim.getBbWidth() * 0.4, 0.12);
		batch.particles(ModParticles.SOUL_EMBER.get(), false, at.x, at.y, at.z, 6, 0.25, 0.25, 0.25, 0.08);
		if (withFlash)
			flash(batch, at);
	}

	/** A rotation phase from the game time and the entity id, so neighbouring effects don't line up. */
	public static double phase(Entity entity) {
		// Example: game time 100 gives 100 % 64 = 36, and 36 * 0.0982 is about 3.53. Entity id 21
		// gives 21 % 16 = 5, and 5 * 0.39 = 1.95. The phase is then about 5.48.
		return entity.level().getGameTime() % 64L * 0.09817477315664291 + entity.getId() % 16 * 0.39;
	}
}
