package fr.jallanor.slrdungeons.compat.solocraft;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * The frames a player may donate to their shadow roster: soldier, goblin,
 * goblinarc, goblinmage, wolf, orc, highorc and bear. The boss archetypes are
 * never accepted.
 */
public final class ShadowArchetypes {

	public static final String SOLDIER = "soldier";
	public static final String GOBLIN = "goblin";
	public static final String GOBLIN_ARCHER = "goblinarc";
	public static final String GOBLIN_MAGE = "goblinmage";
	public static final String WOLF = "wolf";
	public static final String ORC = "orc";
	public static final String HIGH_ORC = "highorc";
	public static final String BEAR = "bear";

	private ShadowArchetypes() {
	}

	/**
	 * Unknown keys get the soldier's 30 health. Orc and high orc share 60.
	 */
	public static double shadowBaseHealth(String archetype) {
		return switch (archetype) {
			case SOLDIER -> 30.0D;
			case GOBLIN -> 12.0D;
			case GOBLIN_ARCHER -> 14.0D;
			case GOBLIN_MAGE -> 18.0D;
			case WOLF -> 40.0D;
			case ORC -> 60.0D;
			case HIGH_ORC -> 60.0D;
			case BEAR -> 50.0D;
			default -> 30.0D;
		};
	}

	/**
	 * The roster type SoloCraft stores for an archetype; unknown keys fall back to
	 * {@code knight}.
	 */
	public static String rosterType(String archetype) {
		// Matching is exact and case-sensitive, so pass the key returned by validate().
		return switch (archetype) {
			case SOLDIER -> "knight";

			case GOBLIN -> "goblin_club";
			case GOBLIN_ARCHER -> "goblin_archer";
			case GOBLIN_MAGE -> "goblin_mage";

			case WOLF -> "wolf";

			case ORC -> "orc";
			case HIGH_ORC -> "high_orc";

			case BEAR -> "polar_bear";

			default -> "knight";
		};
	}

	/** Boss archetypes that can never be donated. */
	private static final String[] RESERVED_BOSS_ARCHETYPES = { "igris", "beru", "tusk", "kaisel" };

	/**
	 * The key is trimmed and lowercased before matching, so " Wolf " yields "wolf". Blank input,
	 * bosses and any unlisted key all give empty.
	 */
	public static Optional<String> validate(String archetype) {
		if (archetype == null || archetype.isBlank()) {
			return Optional.empty();
		}
		String normalised = archetype.trim().toLowerCase(Locale.ROOT);
		for (String reserved : RESERVED_BOSS_ARCHETYPES) {
			if (reserved.equals(normalised)) {
				return Optional.empty();
			}
		}
		return switch (normalised) {
			case SOLDIER,
					GOBLIN, GOBLIN_ARCHER, GOBLIN_MAGE,
					WOLF,
					ORC, HIGH_ORC,
					BEAR ->
				Optional.of(normalised);
			default -> Optional.empty();
		};
	}

	/**
	 * The archetypes that may be donated. Bosses are absent.
	 */
	public static List<String> usable() {
		// This list must list the same keys as the switch in validate(). List.of returns a list
		// that cannot be modified.
		return List.of(SOLDIER, GOBLIN, GOBLIN_ARCHER, GOBLIN_MAGE, WOLF, ORC, HIGH_ORC, BEAR);
	}

	/** Whether a key names one of the reserved boss archetypes. */
	public static boolean isReservedBossArchetype(String archetype) {
		// A null key is never a boss.
		if (archetype == null) {
			return false;
		}
		String normalised = archetype.trim().toLowerCase(Locale.ROOT);
		for (String reserved : RESERVED_BOSS_ARCHETYPES) {
			if (reserved.equals(normalised)) {
				return true;
			}
		}
		return false;
	}
}
