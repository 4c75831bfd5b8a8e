package fr.jallanor.slrdungeons.dungeon.definition;

import fr.jallanor.slrdungeons.api.DungeonRank;

import java.util.List;
import java.util.stream.Stream;

/**
 * Définition d un donjon.
 *
 * @param id          identifiant du donjon, jamais vide
 * @param frenchName  nom français
 * @param englishName nom anglais
 * @param rank        rang du donjon
 * @param minLevel    niveau minimum de la bande
 * @param maxLevel    niveau maximum de la bande
 * @param creatureIds identifiants des créatures du donjon
 * @param bossId      identifiant du boss du donjon
 * @param redGate     vrai pour un donjon porte-rouge
 */
public record DungeonEntry(
		String id,
		String frenchName,
		String englishName,
		DungeonRank rank,
		int minLevel,
		int maxLevel,
		List<String> creatureIds,
		String bossId,
		boolean redGate
) {
	/**
	 * This form always sets redGate to false.
	 */
	public DungeonEntry(String id, String frenchName, String englishName, DungeonRank rank, int minLevel, int maxLevel,
						 List<String> creatureIds, String bossId) {
		this(id, frenchName, englishName, rank, minLevel, maxLevel, creatureIds, bossId, false);
	}

	/**
	 * The constructor rejects a null or blank id and a band whose minimum exceeds its maximum;
	 * equal bounds are allowed. creatureIds is copied into an unmodifiable list, so a null list or
	 * a null element throws here.
	 */
	public DungeonEntry {
		if (id == null || id.isBlank()) {
			throw new IllegalArgumentException("Dungeon id must not be blank");
		}
		if (minLevel > maxLevel) {
			throw new IllegalArgumentException(
					"Dungeon " + id + " has min level " + minLevel + " above max level " + maxLevel);
		}
		creatureIds = List.copyOf(creatureIds);
	}

	/**
	 * Identifiants de toutes les créatures (pool + boss) du donjon.
	 */
	public List<String> allCreatureIds() {
		// The boss id is always appended last, even if creatureIds already holds it, so it can
		// appear twice.
		return Stream.concat(creatureIds.stream(), Stream.of(bossId)).toList();
	}
}
