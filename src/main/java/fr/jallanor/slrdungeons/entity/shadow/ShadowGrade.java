package fr.jallanor.slrdungeons.entity.shadow;

import net.minecraft.ChatFormatting;

/**
 * A shadow's standing in the ranks. The grade is earned by kill count and sets the health and damage scale a shadow is summoned at.
 */
public enum ShadowGrade {

	/**
	 * Declaration order is the rank order, and thresholds must ascend with it, because forKills,
	 * atLeast and next all rely on ordinals.
	 */
	NORMAL("normal", 0, 1.0, 1.0, ChatFormatting.GRAY),
	ELITE("elite", 25, 1.2, 1.15, ChatFormatting.YELLOW),
	KNIGHT("knight", 80, 1.45, 1.3, ChatFormatting.AQUA),
	GENERAL("general", 220, 1.75, 1.5, ChatFormatting.LIGHT_PURPLE),
	MARSHAL("marshal", 500, 2.2, 1.8, ChatFormatting.GOLD);

	private final String id;

	private final int killsNeeded;

	private final double healthScale;

	private final double damageScale;

	private final ChatFormatting colour;

	ShadowGrade(String id, int killsNeeded, double healthScale, double damageScale, ChatFormatting colour) {
		this.id = id;
		this.killsNeeded = killsNeeded;
		this.healthScale = healthScale;
		this.damageScale = damageScale;
		this.colour = colour;
	}

	public String id() {
		return id;
	}

	public int killsNeeded() {
		return killsNeeded;
	}

	public double healthScale() {
		return healthScale;
	}

	public double damageScale() {
		return damageScale;
	}

	public ChatFormatting colour() {
		return colour;
	}

	public String nameKey() {
		return "shadow_grade.slrdungeons." + id;
	}

	/**
	 * @param kills the shadow's kill count
	 * @return the highest grade whose threshold the kills clear
	 */
	public static ShadowGrade forKills(int kills) {
		// Keeps the last grade cleared. Negative kills stay NORMAL; for example, 100 kills gives
		// KNIGHT.
		ShadowGrade best = NORMAL;
		for (ShadowGrade grade : values()) {
			if (kills >= grade.killsNeeded) {
				best = grade;
			}
		}
		return best;
	}

	/**
	 * Never lowers an explicit choice: a higher rank given by other means is kept.
	 *
	 * @param other the other grade, may be {@code null}
	 * @return the higher of the two ranks
	 */
	public ShadowGrade atLeast(ShadowGrade other) {
		return other != null && other.ordinal() > ordinal() ? other : this;
	}

	/**
	 * @return the next rank up, or {@code null} when already at the top
	 */
	public ShadowGrade next() {
		ShadowGrade[] ladder = values();
		return ordinal() + 1 < ladder.length ? ladder[ordinal() + 1] : null;
	}

	/**
	 * @param kills the shadow's kill count
	 * @return how far from this rank to the next, 0-1 (1 at the top)
	 */
	public float progress(int kills) {
		ShadowGrade above = next();
		// Guards against a zero or negative span at the top of the ladder.
		if (above == null || above.killsNeeded <= killsNeeded) {
			return 1f;
		}
		// For example, KNIGHT at 150 kills gives (150-80)/(220-80) = 0.5.
		float through = (float) (kills - killsNeeded) / (above.killsNeeded - killsNeeded);
		return Math.max(0f, Math.min(1f, through));
	}

	public static ShadowGrade byId(String value) {
		for (ShadowGrade grade : values()) {
			if (grade.id.equalsIgnoreCase(value)) {
				return grade;
			}
		}
		// An unknown or null id reads as NORMAL.
		return NORMAL;
	}

}
