package fr.jallanor.slrdungeons.compat.huntersociety;

import fr.jallanor.slrdungeons.util.SlrLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.neoforged.fml.ModList;

/**
 * Reads Hunter Society's own gate lifetime, so breaks follow its clock.
 *
 * <p>
 * Hunter Society is only reached through reflection, so nothing here forces
 * its classes to load. It is asked for the lifetime first; if that fails, its
 * {@code GATE_LIFETIME_DAYS} field is read instead.
 */
public final class HunterSocietyCompat {

	public static final String MOD_ID = "hunter_society";

	/** Hunter Society's class that answers its own configured lifetime, in ticks. */
	private static final String TIME_CLASS = "com.nexshey.huntersociety.compat.GateTimeCompatibility";

	/** The days assumed when Hunter Society could not be asked. */
	private static final int FALLBACK_DAYS = 10;

	/** Lazily resolved lifetime in ticks; NaN until asked. */
	private static volatile double lifetime = Double.NaN;

	private HunterSocietyCompat() {
	}

	/** Whether Hunter Society is installed, without loading any of its classes. */
	public static boolean loaded() {
		ModList mods = ModList.get();
		return mods != null && mods.isLoaded(MOD_ID);
	}

	/**
	 * How long a Hunter Society gate stays open, in ticks.
	 *
	 * <p>
	 * Hunter Society is asked itself; if that cannot be reached or answers
	 * nonsense, its {@code GATE_LIFETIME_DAYS} field is read instead. Without
	 * Hunter Society, SoloCraft's figure is used.
	 */
	public static double gateLifetimeTicks() {
		// Two threads that both see NaN both resolve and both store; either store is a usable
		// lifetime.
		double known = HunterSocietyCompat.lifetime;
		if (!Double.isNaN(known)) {
			return known;
		}
		known = HunterSocietyCompat.resolve();
		// resolve never returns NaN, so after this store every later call returns the cached
		// value.
		HunterSocietyCompat.lifetime = known;
		return known;
	}

	private static double resolve() {
		if (!HunterSocietyCompat.loaded()) {
			return GateClock.SOLOCRAFT_LIFETIME;
		}
		final Class<?> time;
		try {
			time = Class.forName(HunterSocietyCompat.TIME_CLASS);
		} catch (ClassNotFoundException | LinkageError problem) {
			SlrLog.warn(
					"Hunter Society is installed but {} could not be found ({}); assuming its gates live {} days, {} ticks",
					HunterSocietyCompat.TIME_CLASS, problem.toString(),
					HunterSocietyCompat.FALLBACK_DAYS, HunterSocietyCompat.FALLBACK_DAYS * 24000.0);
			// 10 days × 24000 = 240000 ticks.
			return HunterSocietyCompat.FALLBACK_DAYS * 24000.0;
		}

		// ask Hunter Society for the lifetime itself
		try {
			Method method = time.getMethod("gateLifetimeTicks");
			Object answer = method.invoke(null);
			// Only a positive, non-NaN Double is taken; an infinite answer is kept and means the
			// gates never close.
			if (answer instanceof Double ticks && !ticks.isNaN() && ticks > 0.0) {
				SlrLog.info(
						"Hunter Society is installed: gates live {} ticks, and breaks follow that",
						ticks >= Double.MAX_VALUE ? "for ever" : String.valueOf(ticks));
				return ticks;
			}
			SlrLog.warn(
					"Hunter Society answered {} for a gate's lifetime; reading its day count instead",
					answer);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError problem) {
			SlrLog.warn(
					"could not ask Hunter Society how long a gate lives ({}); reading its day count instead",
					problem.toString());
		}

		// fall back to its day count
		int days = HunterSocietyCompat.FALLBACK_DAYS;
		try {
			Field field = time.getField("GATE_LIFETIME_DAYS");
			// Days are held at 1 or more, so a zero or negative field still gives 24000 ticks,
			// never a non-positive lifetime.
			days = Math.max(1, field.getInt(null));
		} catch (ReflectiveOperationException | RuntimeException | LinkageError problem) {
			SlrLog.warn(
					"could not read Hunter Society's GATE_LIFETIME_DAYS ({}); assuming {}",
					problem.toString(), HunterSocietyCompat.FALLBACK_DAYS);
		}
		// The product is taken in double, so a large day count does not overflow int.
		return days * 24000.0;
	}
}
