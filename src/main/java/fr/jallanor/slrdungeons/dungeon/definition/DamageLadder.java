package fr.jallanor.slrdungeons.dungeon.definition;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.config.DungeonBalance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.ToDoubleBiFunction;
import java.util.function.ToDoubleFunction;

/**
 * The damage a creature deals, derived from its rank, its tier and the level of its dungeon - plus its kit for
 * special attacks.
 *
 * <p>{@link #check(java.util.Collection)} verifies that the damage climbs from one rank to the next, at the
 * {@linkplain Moment moments} of each dungeon's band, and returns every problem it finds.
 */
public final class DamageLadder {
	/** Rapport minimal entre deux rangs voisins pour un monstre ordinaire, au niveau typique. */
	public static final double ORDINARY_STEP = 1.35;

	/** Rapport minimal entre deux rangs voisins pour les autres paliers. */
	public static final double TIER_STEP = 1.2;

	/** Niveaux ajoutes au sommet de la bande pour une creature ordinaire, au moment TOP. */
	public static final int LEVEL_SPREAD = 3;

	/** Niveaux qu un boss prend au-dessus de la bande du donjon. */
	public static final int BOSS_LEVEL_BONUS = 10;

	/** Bonus d un ordinaire au sommet de la bande, hors porte rouge. */
	private static final double CHAMPION_BONUS = 0.25;

	/** Bonus de degats d une porte rouge pour toute creature autre qu un boss. */
	private static final double RED_GATE_MOB_BONUS = 0.4;

	/** Bonus de degats d une porte rouge pour un boss. */
	private static final double RED_GATE_BOSS_BONUS = 0.35;

	/**
	 * Extra multiplier for GOD-rank creatures only, applied after the red gate or champion share.
	 */
	private static final double GOD_DAMAGE = 1.5;

	/** Rapport maximal du coup nu entre deux rangs voisins, au-dela du rang C. */
	public static final double PLAIN_STEP_CEILING = 1.6;

	/** Rapport maximal du coup nu entre deux rangs voisins, jusqu au rang C. */
	public static final double LOW_RANK_PLAIN_STEP_CEILING = 1.8;

	private DamageLadder() {}

	/**
	 * La part d un donjon que degats et niveaux consultent.
	 */
	public record Dungeon(String id, DungeonRank rank, int minLevel, int maxLevel, boolean redGate) {}

	/**
	 * La part d une creature que degats et niveaux consultent.
	 *
	 * <p>{@code kit} est l echelle de sa frappe speciale ; NaN quand la creature n a pas de kit.
	 */
	public record Creature(String id, DungeonRank rank, MobTier tier, double band, double kit, Dungeon dungeon) {

		public boolean kitKnown() {
			return !Double.isNaN(kit);
		}
	}

	/**
	 * Les trois points de la bande d un donjon auxquels les degats sont mesures.
	 */
	public enum Moment {
		/** Le plancher de la bande. */
		MINIMUM,
		/** Le milieu de la bande. */
		TYPICAL,
		/** Le sommet de la bande. */
		TOP
	}

	/**
	 * Damage added per creature level. For example, a boss at level 40 gains 40 × 0.18 = 7.2 over
	 * its base damage.
	 */
	public static double damagePerLevel(MobTier tier) {
		return switch (tier) {
			case NORMAL -> 0.11;
			case ELITE, MINI_BOSS -> 0.145;
			case BOSS -> 0.18;
		};
	}

	/**
	 * Niveaux qu un palier prend sur la bande de son donjon.
	 */
	public static int levelBonus(MobTier tier) {
		return switch (tier) {
			case NORMAL, ELITE -> 0;
			// Mini-bosses always take 5 levels.
			case MINI_BOSS -> Math.max(1, 5);
			case BOSS -> BOSS_LEVEL_BONUS;
		};
	}

	/**
	 * Niveau d une creature dans son donjon, au {@linkplain Moment moment} demande. Les paliers boss-like prennent
	 * leur bonus sur la bande du donjon ; les autres restent bornes a la bande de leur rang.
	 */
	public static int level(Creature creature, Moment moment) {
		Dungeon dungeon = creature.dungeon();
		int dungeonLevel = switch (moment) {
			case MINIMUM -> dungeon.minLevel();
			// Integer division rounds down, so a band of 10 to 15 has its typical level at 12.
			case TYPICAL -> (dungeon.minLevel() + dungeon.maxLevel()) / 2;
			case TOP -> dungeon.maxLevel();
		};
		// Tiers whose isBossLike() is true skip the rank clamp below, so their level can exceed
		// their rank's band. For example, a dungeon top of 40 gives a boss level 50.
		if (creature.tier().isBossLike()) {
			return dungeonLevel + levelBonus(creature.tier());
		}
		// Other tiers get 3 extra levels at TOP, then are clamped to their rank's band. For
		// example, a rank band of 10 to 20 with a dungeon top of 19 gives 22, which is clamped to
		// 20. The ceiling never falls below the floor, and the floor is at least 1.
		int offset = moment == Moment.TOP ? LEVEL_SPREAD : 0;
		int floor = Math.max(1, creature.rank().minLevel());
		int ceiling = Math.max(floor, creature.rank().maxLevel());
		return Math.max(floor, Math.min(ceiling, dungeonLevel + offset));
	}

	/** Degats d un coup au niveau demande, multiplicateurs de porte rouge, de rang et de chasseur inclus. */
	public static double hit(Creature creature, Moment moment) {
		MobTier tier = creature.tier();
		double value = DungeonBalance.baseDamage(creature.rank(), tier, creature.band())
				+ level(creature, moment) * damagePerLevel(tier);
		double share = 1.0;
		// The red gate bonus replaces the champion bonus; the two never stack. A red gate gives a
		// share of 1.35 for a boss and 1.4 for every other tier. The champion share of 1.25
		// applies only to NORMAL at TOP.
		if (creature.dungeon().redGate()) {
			share += tier == MobTier.BOSS ? RED_GATE_BOSS_BONUS : RED_GATE_MOB_BONUS;
		} else if (moment == Moment.TOP && tier == MobTier.NORMAL) {
			share += CHAMPION_BONUS;
		}
		value *= share;
		if (creature.rank() == DungeonRank.GOD) {
			value *= GOD_DAMAGE;
		}
		// The rank curve and the hunter coefficient apply last, on top of the share and the GOD
		// multiplier. For example, an E-rank result is scaled by 0.55.
		return value * DungeonBalance.rankDamageCurve(creature.rank()) * hunterSide(creature.rank());
	}

	/** Degats d un coup special au niveau demande : le coup multiplie par le kit de la creature. */
	public static double blow(Creature creature, Moment moment) {
		// This is NaN when the creature has no kit, so every caller filters on kitKnown() first.
		return hit(creature, moment) * creature.kit();
	}

	/**
	 * Coefficient cote chasseur : adoucit les degats des rangs E et D.
	 */
	private static double hunterSide(DungeonRank rank) {
		return switch (rank) {
			case E -> 0.55;
			case D -> 0.7;
			default -> 1.0;
		};
	}

	/**
	 * Verifie la progression des degats d un rang a l autre et retourne la liste des problemes trouves, sans lever.
	 */
	public static List<String> check(Collection<Creature> creatures) {
		List<String> problems = new ArrayList<>();
		DungeonRank[] ranks = DungeonRank.values();

		for (MobTier tier : MobTier.values()) {
			List<DungeonRank> present = new ArrayList<>();
			for (DungeonRank rank : ranks) {
				if (!of(creatures, rank, tier, false).isEmpty()) {
					present.add(rank);
				}
			}
			double floor = tier == MobTier.NORMAL ? ORDINARY_STEP : TIER_STEP;
			// Only consecutive ranks that are present for this tier are compared. A rank with no
			// creatures of this tier is skipped, and the step is measured across the gap.
			for (int i = 1; i < present.size(); i++) {
				DungeonRank lower = present.get(i - 1);
				DungeonRank higher = present.get(i);
				// Au niveau typique, deux fois : le coup nu, puis le coup special.
				typicalStep(problems, creatures, lower, higher, tier, floor, false);
				typicalStep(problems, creatures, lower, higher, tier, floor, true);
				weakestAtMinimum(problems, creatures, lower, higher, tier);
			}
			// These are pairs at least two present ranks apart. The lower side is narrowed to the
			// same tier inside neverMeet.
			for (int i = 0; i < present.size(); i++) {
				for (int j = i + 2; j < present.size(); j++) {
					neverMeet(problems, of(creatures, present.get(i), null, false), of(creatures, present.get(j), tier, false),
							present.get(i), present.get(j), tier, tier);
				}
			}
		}

		for (int i = 0; i + 3 < ranks.length; i++) {
			// Trois rangs d ecart : aucune creature du rang bas ne doit rejoindre un ordinaire du rang haut.
			List<Creature> lowerRank = new ArrayList<>(of(creatures, ranks[i], null, false));
			List<Creature> ordinaries = of(creatures, ranks[i + 3], MobTier.NORMAL, false);
			if (!lowerRank.isEmpty() && !ordinaries.isEmpty()) {
				neverMeet(problems, lowerRank, ordinaries, ranks[i], ranks[i + 3], null, MobTier.NORMAL);
			}
		}

		// This checks the rank tables alone, at band 0.5, independently of the creatures passed
		// in.
		problems.addAll(plainSteps(DamageLadder::typicalPlainSwing));
		for (Creature mini : creatures) {
			if (mini.tier() != MobTier.MINI_BOSS) {
				continue;
			}
			// Each mini-boss is compared with every boss sharing its dungeon id. A mini-boss in a
			// dungeon with no boss creature is not checked.
			for (Creature boss : creatures) {
				if (boss.tier() != MobTier.BOSS || !boss.dungeon().id().equals(mini.dungeon().id())) {
					continue;
				}
				double miniHit = hit(mini, Moment.TYPICAL);
				double bossHit = hit(boss, Moment.TYPICAL);
				// The negated comparison also reports a problem when either value is NaN.
				if (!(miniHit < bossHit)) {
					problems.add(format("mini-boss '%s' hits for %.1f at the typical level of %s, at or above its own boss '%s' (%.1f) - the corridor must not out-hit the throne room",
							mini.id(), miniHit, mini.dungeon().id(), boss.id(), bossHit));
				}
			}
		}
		return problems;
	}

	/**
	 * Le coup nu d un rang au milieu de sa bande, bonus de niveau du palier inclus.
	 */
	public static double typicalPlainSwing(DungeonRank rank, MobTier tier) {
		// This excludes the red gate share, the rank curve and the hunter coefficient, unlike
		// hit().
		int level = (rank.minLevel() + rank.maxLevel()) / 2 + levelBonus(tier);
		return DungeonBalance.baseDamage(rank, tier, 0.5) + level * damagePerLevel(tier);
	}

	public static List<String> plainSteps(ToDoubleBiFunction<DungeonRank, MobTier> typicalSwing) {
		List<String> problems = new ArrayList<>();
		DungeonRank[] ranks = DungeonRank.values();
		for (MobTier tier : MobTier.values()) {
			for (int i = 1; i < ranks.length; i++) {
				DungeonRank lower = ranks[i - 1];
				DungeonRank higher = ranks[i];
				// The step into GOD is never checked against a ceiling.
				if (higher == DungeonRank.GOD) {
					continue;
				}
				// The looser ceiling of 1.8 applies to steps whose higher rank is C or below,
				// compared by numeric().
				double ceiling = higher.numeric() <= DungeonRank.C.numeric() ? LOW_RANK_PLAIN_STEP_CEILING : PLAIN_STEP_CEILING;
				double lowSwing = typicalSwing.applyAsDouble(lower, tier);
				double highSwing = typicalSwing.applyAsDouble(higher, tier);
				if (highSwing > lowSwing * ceiling) {
					problems.add(format("%s %s plain swing is %.1f, x%.2f of %s's %.1f; one rank step may climb at most x%.2f - a rank whose specials land softly is fixed in its specials, not by raising the row under every swing",
							label(higher), name(tier), highSwing, highSwing / lowSwing, label(lower), lowSwing, ceiling));
				}
			}
		}
		return problems;
	}

	private static void typicalStep(List<String> problems, Collection<Creature> creatures, DungeonRank lower, DungeonRank higher,
			MobTier tier, double floor, boolean blows) {
		List<Creature> low = of(creatures, lower, tier, blows);
		List<Creature> high = of(creatures, higher, tier, blows);
		if (low.isEmpty() || high.isEmpty()) {
			return;
		}
		ToDoubleFunction<Creature> measure = measure(Moment.TYPICAL, blows);
		double lowMedian = median(low, measure);
		double highMedian = median(high, measure);
		// For example, with a lower median of 10 and a floor of 1.35, the higher rank must reach
		// at least 13.5.
		if (highMedian < lowMedian * floor) {
			problems.add(format("%s %s %s at the typical level is %.1f, only x%.2f of %s's %.1f; a rank must hit at least x%.2f harder than the one below it",
					label(higher), name(tier), blows ? "special attack" : "hit", highMedian, highMedian / lowMedian,
					label(lower), lowMedian, floor));
		}
	}

	private static void weakestAtMinimum(List<String> problems, Collection<Creature> creatures, DungeonRank lower, DungeonRank higher,
			MobTier tier) {
		ToDoubleFunction<Creature> hit = measure(Moment.MINIMUM, false);
		// Both lists are non-empty because this method is only called for ranks present for this
		// tier. Otherwise extreme() would throw.
		Creature low = extreme(of(creatures, lower, tier, false), hit, false);
		Creature high = extreme(of(creatures, higher, tier, false), hit, false);
		// The negated comparison also reports NaN as a problem.
		if (!(hit.applyAsDouble(low) < hit.applyAsDouble(high))) {
			problems.add(format("the weakest %s %s ('%s', %.1f at level %d) hits at least as hard as the weakest %s %s ('%s', %.1f at level %d)",
					label(lower), name(tier), low.id(), hit.applyAsDouble(low), level(low, Moment.MINIMUM),
					label(higher), name(tier), high.id(), hit.applyAsDouble(high), level(high, Moment.MINIMUM)));
		}

		List<Creature> lowKits = of(creatures, lower, tier, true);
		List<Creature> highKits = of(creatures, higher, tier, true);
		if (!lowKits.isEmpty() && !highKits.isEmpty()) {
			ToDoubleFunction<Creature> blow = measure(Moment.MINIMUM, true);
			double lowMedian = median(lowKits, blow);
			double highMedian = median(highKits, blow);
			if (!(lowMedian < highMedian)) {
				problems.add(format("at their dungeons' minimum a typical %s %s special attack (%.1f) lands at least as hard as a typical %s one (%.1f)",
						label(lower), name(tier), lowMedian, label(higher), highMedian));
			}
		}
	}

	private static void neverMeet(List<String> problems, List<Creature> lower, List<Creature> higher,
			DungeonRank lowerRank, DungeonRank higherRank, MobTier lowerTier, MobTier higherTier) {
		// A null tier keeps creatures of every tier on the lower side.
		List<Creature> low = lowerTier == null ? lower : filter(lower, lowerTier);
		if (low.isEmpty() || higher.isEmpty()) {
			return;
		}
		ToDoubleFunction<Creature> top = measure(Moment.TOP, false);
		ToDoubleFunction<Creature> bottom = measure(Moment.MINIMUM, false);
		Creature strongest = extreme(low, top, true);
		Creature weakest = extreme(higher, bottom, false);
		String lowerName = lowerTier == null ? "creature of any tier" : name(lowerTier);
		if (!(top.applyAsDouble(strongest) < bottom.applyAsDouble(weakest))) {
			problems.add(format("%s %s '%s' reaches %.1f at the top of its band (level %d), at or above the weakest %s %s '%s' at its minimum (%.1f) - ranks that far apart must never meet",
					label(lowerRank), lowerName, strongest.id(), top.applyAsDouble(strongest), level(strongest, Moment.TOP),
					label(higherRank), name(higherTier), weakest.id(), bottom.applyAsDouble(weakest)));
		}

		List<Creature> lowKits = low.stream().filter(Creature::kitKnown).toList();
		List<Creature> highKits = higher.stream().filter(Creature::kitKnown).toList();
		if (lowKits.isEmpty() || highKits.isEmpty()) {
			return;
		}
		// Tous paliers confondus, le plus fort coup special compte ; pour un seul palier, la mediane.
		ToDoubleFunction<Creature> topBlow = measure(Moment.TOP, true);
		double lowBlow = lowerTier == null
				? topBlow.applyAsDouble(extreme(lowKits, topBlow, true))
				: median(lowKits, topBlow);
		double highBlow = median(highKits, measure(Moment.MINIMUM, true));
		if (!(lowBlow < highBlow)) {
			problems.add(format("%s %s special attacks reach %.1f at the top of the band, at or above a typical %s %s special at its minimum (%.1f) - ranks that far apart must never meet",
					label(lowerRank), lowerName, lowBlow, label(higherRank), name(higherTier), highBlow));
		}
	}

	private static ToDoubleFunction<Creature> measure(Moment moment, boolean blows) {
		return blows ? creature -> blow(creature, moment) : creature -> hit(creature, moment);
	}

	private static List<Creature> of(Collection<Creature> creatures, DungeonRank rank, MobTier tier, boolean kitsOnly) {
		return creatures.stream()
				.filter(creature -> creature.rank() == rank)
				.filter(creature -> tier == null || creature.tier() == tier)
				.filter(creature -> !kitsOnly || creature.kitKnown())
				.toList();
	}

	private static List<Creature> filter(List<Creature> creatures, MobTier tier) {
		return creatures.stream().filter(creature -> creature.tier() == tier).toList();
	}

	private static Creature extreme(List<Creature> creatures, ToDoubleFunction<Creature> measure, boolean highest) {
		Comparator<Creature> order = Comparator.comparingDouble(measure);
		// This throws NullPointerException on an empty list, so callers check for emptiness first.
		return Objects.requireNonNull(highest ? creatures.stream().max(order).orElse(null) : creatures.stream().min(order).orElse(null));
	}

	/**
	 * La vraie mediane : la moyenne des deux valeurs du milieu quand leur nombre est pair.
	 */
	static double median(List<Creature> creatures, ToDoubleFunction<Creature> measure) {
		// An empty list would index out of bounds, so callers check for emptiness first. For
		// example, the values 3, 5, 8 and 10 give a median of 6.5.
		double[] values = creatures.stream().mapToDouble(measure).sorted().toArray();
		int middle = values.length / 2;
		return values.length % 2 == 1 ? values[middle] : (values[middle - 1] + values[middle]) / 2;
	}

	private static String label(DungeonRank rank) {
		return rank.id() + "-rank";
	}

	private static String name(MobTier tier) {
		return switch (tier) {
			case NORMAL -> "ordinary creature";
			case ELITE -> "elite";
			case MINI_BOSS -> "mini-boss";
			case BOSS -> "boss";
		};
	}

	private static String format(String pattern, Object... arguments) {
		// Locale.ROOT keeps a dot as the decimal separator whatever the default locale is.
		return String.format(Locale.ROOT, pattern, arguments);
	}
}
