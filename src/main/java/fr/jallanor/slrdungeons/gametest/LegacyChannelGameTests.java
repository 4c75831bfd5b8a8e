/*
 * Reads LegacyChannelOrder's id-to-class-name table and checks three things: the ids run from 0
 * with no gaps, the names appear in sorted order, and the two sync messages are present. It then
 * calls renumber and reads the table again, so both passes can be compared id by id.
 */
package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.compat.solocraft.LegacyChannelOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** The numbering of SoloCraft's legacy channel packets. */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class LegacyChannelGameTests {

	private static final String BATCH = "slrdungeons_channel";

	private LegacyChannelGameTests() {
	}

	/**
	 * The messages are numbered from 0 without gaps, in the sorted order of their class names,
	 * and renumbering again moves nothing.
	 */
	@GameTest(template = "gametest/platform", batch = BATCH)
	public static void packetsAreNumberedByName(GameTestHelper helper) {
		GameTestSupport.finish(helper, () -> {
			TreeMap<Integer, String> table = LegacyChannelOrder.table();
			helper.assertTrue(!table.isEmpty(), "SoloCraft's packet table came back empty, so nothing was renumbered");
			helper.assertTrue(table.firstKey() == 0,
					"the table starts at " + table.firstKey() + " rather than 0");
			// A TreeMap has distinct keys, so once the first key is 0, a last key of size - 1
			// rules out gaps. For example, five messages must hold ids 0 to 4, and any gap pushes
			// the last id to 5 or higher.
			helper.assertTrue(table.lastKey() == table.size() - 1,
					"the table has gaps: " + table.size() + " messages, highest id " + table.lastKey());

			List<String> asNumbered = new ArrayList<>(table.values());
			// Sorting a copy keeps asNumbered in id order, so the loop below checks that id i
			// holds the i-th name in natural String order.
			List<String> sorted = new ArrayList<>(asNumbered);
			sorted.sort(String::compareTo);
			for (int index = 0; index < asNumbered.size(); index++) {
				helper.assertTrue(asNumbered.get(index).equals(sorted.get(index)),
						"id " + index + " holds " + asNumbered.get(index)
								+ " where the sorted order says " + sorted.get(index));
			}

			// The two messages the crash was found on must be in the table.
			helper.assertTrue(named(asNumbered, "SavedDataSyncMessage")
							&& named(asNumbered, "PlayerVariablesSyncMessage"),
					"the two messages the crash was found on are not in the table at all");

			// Stable: running it again cannot move anything.
			int renumbered = LegacyChannelOrder.renumber();
			helper.assertTrue(renumbered == table.size(),
					"renumbering again covered " + renumbered + " of " + table.size() + " messages");
			// Each id in the table after renumbering must name the same class it named in the
			// table read before.
			for (Map.Entry<Integer, String> entry : LegacyChannelOrder.table().entrySet()) {
				helper.assertTrue(entry.getValue().equals(table.get(entry.getKey())),
						"id " + entry.getKey() + " moved from " + table.get(entry.getKey())
								+ " to " + entry.getValue() + " on a second pass");
			}
		});
	}

	private static boolean named(List<String> classes, String simpleName) {
		// Requiring "." or "$" before the simple name matches both top-level and nested class
		// names. It also keeps a longer name that merely ends with the same letters from counting.
		return classes.stream().anyMatch(name -> name.endsWith("." + simpleName) || name.endsWith("$" + simpleName));
	}
}
