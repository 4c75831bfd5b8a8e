package fr.jallanor.slrdungeons.power;

import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * The powers the dungeons channel — the Monarch arts the player commands.
 *
 * <p>Which of them a Monarch commands depends on the tier earned.</p>
 */
public enum ShadowPower {

	/** Command over the legion, through the SoloCraft Shadow Exchange skill. */
	EXCHANGE,
	GRASP,
	/** Timed invisibility — reinterpreted shadow-step. */
	STEALTH;

	/** Cached once — {@link #values()} allocates on every call. */
	private static final ShadowPower[] ALL = values();

	/** Stable id — lower-case enum name. */
	public String id() {
		// Locale.ROOT keeps the lower-casing independent of the server locale. This id feeds
		// translation keys, key mappings and the dev command, so renaming a constant changes all
		// three.
		return name().toLowerCase(Locale.ROOT);
	}

	public String nameKey() {
		return "shadowpower.slrdungeons." + id();
	}

	/** One line describing the art (feeds {@code /slrdungeons powers}). */
	public String descriptionKey() {
		return nameKey() + ".desc";
	}

	/** Where this art is earned (feeds {@code /slrdungeons powers} — a locked power names the gate). */
	public String requirementKey() {
		return nameKey() + ".requirement";
	}

	/** Translation-key suffix for this power's rebindable key mapping. */
	public String keyMappingName() {
		return "key.slrdungeons.power_" + id();
	}

	/** Bitmask over {@link #values()} — the shape the PowerHud locked mask uses. */
	public int bit() {
		// EXCHANGE 1, GRASP 2, STEALTH 4. The ordinal also indexes COOLDOWN and readyAt, so
		// reordering constants shifts all of them.
		return 1 << ordinal();
	}

	/** Safe lookup: an out-of-range ordinal yields null instead of indexing {@link #values()} blindly. */
	@Nullable
	public static ShadowPower byOrdinal(int ordinal) {
		// For example, -1 or 3 yields null.
		return ordinal >= 0 && ordinal < ALL.length ? ALL[ordinal] : null;
	}

	/** Resolves the stable {@link #id()} (e.g. {@code grasp}) back to a power.
	 *  Empty on null or an unknown id. */
	public static Optional<ShadowPower> byId(@Nullable String id) {
		if (id == null) {
			return Optional.empty();
		}
		for (ShadowPower power : ALL) {
			// Trimmed and case-insensitive, so " Grasp " resolves to GRASP.
			if (power.id().equalsIgnoreCase(id.trim())) {
				return Optional.of(power);
			}
		}
		return Optional.empty();
	}
}
