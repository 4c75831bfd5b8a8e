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
 * Verifie le contenu inscrit : que chaque donjon de {@link ContentIndex} nomme des creatures
 * declarees, que chaque kit se construit, et que les degats montent de rang en rang
 * ({@link DamageLadder#check}). Rien n est leve ; les problemes sont rendus, et journalises par
 * {@link #runAndReport()}.
 */
public final class ContentValidator {

	private ContentValidator() {}

	/**
	 * Ce que la verification a trouve.
	 *
	 * @param problems chaque probleme, en une ligne lisible
	 */
	public record Result(List<String> problems) {

		public Result {
			problems = List.copyOf(problems);
		}

		/** Vrai quand aucun probleme n a ete trouve. */
		public boolean clean() {
			return problems.isEmpty();
		}

		/** Le nombre de problemes. */
		public int count() {
			return problems.size();
		}
	}

	/** Verifie tout le contenu, sans rien journaliser. */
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
	 * Verifie tout le contenu et journalise le resultat : une ligne quand tout va bien, un
	 * avertissement par probleme sinon. Appele a la mise en place commune et par {@code dev validate}.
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

	/** Le boss et chaque creature du donjon doivent etre declares. */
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
	 * Chaque capacite du kit doit se construire, et deux capacites d un meme kit ne partagent pas
	 * un id : le controleur les distingue par lui.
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
	 * Les creatures telles que {@link DamageLadder} les lit. Une creature dont le donjon n est pas
	 * inscrit (les Monarques, l ancienne armee...) n a pas de bande de niveaux et reste hors de
	 * l echelle. Le kit reste inconnu (NaN) : chaque capacite porte son propre multiplicateur, qu
	 * aucune methode commune n expose, donc seuls les coups nus sont compares.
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
