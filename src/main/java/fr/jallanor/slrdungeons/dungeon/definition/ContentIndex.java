package fr.jallanor.slrdungeons.dungeon.definition;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Catalogue central des donjons, indexes par id dans l ordre d inscription.
 */
public final class ContentIndex {
	/**
	 * LinkedHashMap keeps registration order, so dungeonList and dungeonIds list dungeons in the
	 * order they were registered.
	 */
	private static final Map<String, DungeonEntry> DUNGEONS = new LinkedHashMap<>();

	private ContentIndex() {}

	/** Ajoute un donjon. Leve une exception s il est declare deux fois. */
	public static DungeonEntry register(DungeonEntry entry) {
		// putIfAbsent leaves the first entry in place, so a duplicate id throws without replacing
		// it.
		DungeonEntry previous = DUNGEONS.putIfAbsent(entry.id(), entry);
		if (previous != null) {
			throw new IllegalStateException("Duplicate dungeon id '" + entry.id() + "'");
		}
		return entry;
	}

	public static Optional<DungeonEntry> dungeon(String id) {
		return Optional.ofNullable(DUNGEONS.get(id));
	}

	public static List<DungeonEntry> dungeonList() {
		return List.copyOf(DUNGEONS.values());
	}

	public static List<String> dungeonIds() {
		return List.copyOf(DUNGEONS.keySet());
	}

}
