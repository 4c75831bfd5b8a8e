package fr.jallanor.slrdungeons.dungeon.definition;

import fr.jallanor.slrdungeons.combat.ability.MobAbility;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Checks the registered content: that every dungeon of {@link ContentIndex} names declared
 * creatures, that every kit builds, and that damage climbs from rank to rank
 * ({@link DamageLadder#check}). Nothing is thrown; the problems are returned, and logged by
 * {@link #runAndReport()}.
 */
public final class ContentValidator {

	private ContentValidator() {}

	/**
	 * What the check found.
	 *
	 * @param problems each problem, as one readable line
	 */
	public record Result(List<String> problems) {

		public Result {
			problems = List.copyOf(problems);
		}

		/** True when no problem was found. */
		public boolean clean() {
			return problems.isEmpty();
		}

		/** The number of problems. */
		public int count() {
			return problems.size();
		}
	}

	/** Checks all the content, logging nothing. */
	public static Result validate() {
		List<String> problems = new ArrayList<>();
		for (DungeonEntry dungeon : ContentIndex.dungeonList()) {
			checkRoster(problems, dungeon);
		}
		for (CreatureDefinition creature : CreatureRegistry.all()) {
			checkKit(problems, creature);
		}
		problems.addAll(DamageLadder.check(ladder()));
		return new Result(problems);
	}

	/**
	 * Checks all the content and logs the result: one line when all is well, otherwise one
	 * warning per problem. Called at common setup and by {@code dev validate}.
	 */
	public static Result runAndReport() {
		Result result = validate();
		if (result.clean()) {
			SlrLog.info("Content validated: {} creature(s) in {} dungeon(s), no problem found.",
					CreatureRegistry.all().size(), ContentIndex.dungeonList().size());
		} else {
			SlrLog.warn("Content validation found {} problem(s):", result.count());
			for (String problem : result.problems()) {
				SlrLog.warn("  {}", problem);
			}
		}
		return result;
	}

	/** The boss and every creature of the dungeon must be declared. */
	private static void checkRoster(List<String> problems, DungeonEntry dungeon) {
		// allCreatureIds ends with the boss, so a boss missing from the registry is reported here
		// too.
		for (String id : dungeon.allCreatureIds()) {
			if (id == null || CreatureRegistry.find(id).isEmpty()) {
				problems.add("dungeon '" + dungeon.id() + "' names creature '" + id + "', which is not declared");
			}
		}
		Optional<CreatureDefinition> boss = CreatureRegistry.find(dungeon.bossId());
		if (boss.isPresent() && !boss.get().isBoss()) {
			problems.add("dungeon '" + dungeon.id() + "' is led by '" + dungeon.bossId() + "', which is a "
					+ boss.get().tier() + ", not a boss");
		}
	}

	/**
	 * Every ability of the kit must build, and no two abilities of one kit share an id: the
	 * controller tells them apart by it.
	 */
	private static void checkKit(List<String> problems, CreatureDefinition creature) {
		Set<String> ids = new HashSet<>();
		for (Supplier<MobAbility> factory : creature.abilityFactories()) {
			MobAbility ability;
			try {
				// Building an ability only reads its numbers; the creature types it calls up are
				// looked up when it is cast.
				ability = factory.get();
			} catch (RuntimeException e) {
				problems.add("creature '" + creature.id() + "' has an ability that cannot be built: " + e.getMessage());
				continue;
			}
			if (ability == null) {
				problems.add("creature '" + creature.id() + "' has an ability factory that builds nothing");
			} else if (!ids.add(ability.id())) {
				problems.add("creature '" + creature.id() + "' lists ability '" + ability.id() + "' twice");
			}
		}
	}

	/**
	 * The creatures as {@link DamageLadder} reads them. A creature whose dungeon is not registered
	 * (the Monarchs, the old army...) has no level band and stays off the ladder. The kit stays
	 * unknown (NaN): each ability carries its own multiplier, which no common method exposes, so
	 * only bare blows are compared.
	 */
	private static List<DamageLadder.Creature> ladder() {
		List<DamageLadder.Creature> creatures = new ArrayList<>();
		for (CreatureDefinition creature : CreatureRegistry.all()) {
			Optional<DungeonEntry> home = ContentIndex.dungeon(creature.dungeonId());
			if (home.isEmpty()) {
				continue;
			}
			DungeonEntry entry = home.get();
			DamageLadder.Dungeon dungeon = new DamageLadder.Dungeon(entry.id(), entry.rank(),
					entry.minLevel(), entry.maxLevel(), entry.redGate());
			creatures.add(new DamageLadder.Creature(creature.id(), creature.rank(), creature.tier(),
					creature.bandPosition(), Double.NaN, dungeon));
		}
		return creatures;
	}
}
