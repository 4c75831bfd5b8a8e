package fr.jallanor.slrdungeons.combat.fx;

import fr.jallanor.slrdungeons.registry.ModParticles;
import fr.jallanor.slrdungeons.util.ParticleBatch;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The system's particle vocabulary: blue, indigo, gold and red rings and
 * motes, mixed into windows, pillars, bursts and gates.
 */
public final class SystemFx {

	public static final int BLUE = 0x4FB8FF;
	public static final int INDIGO = 0x6A5CFF;
	public static final int GOLD = 0xFFC94A;
	public static final int RED = 0xFF3B3B;

	private SystemFx() {
	}

	/**
	 * A rune ring on the ground plane: the velocity fields carry the radius,
	 * the colour and the tick count.
	 */
	public static void ring(ParticleBatch batch, Vec3 at, double radius, int colour, int ticks) {
		// Rings are sent far from radius 6 up. Negative tick counts are sent as 0.
		batch.particles(ModParticles.SYSTEM_RING.get(), radius >= 6.0,
				at.x, at.y + 0.05, at.z, 0, radius, colour, Math.max(0, ticks), 1.0);
	}

	/** A drifting rune mote; the velocity fields carry colour, size and rise. */
	public static void mote(ParticleBatch batch, Vec3 at, int colour, double size, double rise, boolean far) {
		batch.particles(ModParticles.SYSTEM_MOTE.get(), far, at.x, at.y, at.z, 0, colour, size, rise, 1.0);
	}

	/**
	 * An open summoning window: two ground rings at {@code feet} and a ring
	 * of motes. Spawn once - the particles do the living.
	 */
	public static void window(ParticleBatch batch, Vec3 feet, int colour, RandomSource random) {
		// An inner and an outer ground ring.
		ring(batch, feet, 2.2, colour, 40);
		// The inner ring is given 40 ticks and the outer one 30.
		ring(batch, feet, 3.6, colour, 30);
		// A scatter of motes: angle jitter, distance, height and speed from the RNG.
		for (int i = 0; i < 22; i++) {
			// The 22 motes are evenly spaced and each is jittered by up to 0.2 rad. Their distance
			// of 2.0 to 3.4 keeps them roughly between the two rings at 2.2 and 3.6.
			double angle = i * Mth.TWO_PI / 22.0 + random.nextDouble() * 0.2;
			double radius = 2.0 + random.nextDouble() * 1.4;
			mote(batch, feet.add(Math.cos(angle) * radius, 0.05 + random.nextDouble() * 0.5, Math.sin(angle) * radius),
					colour, 0.05 + random.nextDouble() * 0.04, 0.04 + random.nextDouble() * 0.05, false);
		}
	}

	/** A rising pillar of light: motes scattered up to {@code height} above {@code base}. */
	public static void pillar(ParticleBatch batch, Vec3 base, double height, int colour, int count, RandomSource random) {
		for (int i = 0; i < count; i++) {
			double up = random.nextDouble() * height;
			// Pillar motes stay within 0.4 of the axis and are always sent with the far flag.
			mote(batch, base.add((random.nextDouble() - 0.5) * 0.8, up, (random.nextDouble() - 0.5) * 0.8),
					colour, 0.38 + random.nextDouble() * 0.30, 0.10 + random.nextDouble() * 0.08, true);
		}
	}

	/** A small burst of motes within {@code radius} of {@code at}. */
	public static void burst(ParticleBatch batch, Vec3 at, int colour, int count, double radius, RandomSource random) {
		for (int i = 0; i < count; i++) {
			// The spread covers up to the full radius either way horizontally, but only upward
			// from the point.
			mote(batch, at.add((random.nextDouble() - 0.5) * radius * 2.0, random.nextDouble() * radius,
							(random.nextDouble() - 0.5) * radius * 2.0),
					colour, 0.05 + random.nextDouble() * 0.06, 0.02 + random.nextDouble() * 0.07, false);
		}
	}

	/** A gate opening: the big ring, a blue inner ring, a shockwave and a mote burst. */
	public static void gate(ParticleBatch batch, Vec3 at, int colour, RandomSource random) {
		ring(batch, at, 2.6, colour, 36);
		// The inner ring is always blue, whatever colour is passed.
		ring(batch, at, 1.4, BLUE, 26);
		CombatFx.shockwave(batch, at, 3.0);
		burst(batch, at.add(0.0, 0.3, 0.0), colour, 12, 1.2, random);
	}
}
