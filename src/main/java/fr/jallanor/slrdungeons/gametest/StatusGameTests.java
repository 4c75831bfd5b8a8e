/*
 * Game tests for the status side: the rule for whether a daily penalty is owed, the bounds on
 * penalty time, waves and arena blocks, the record a daily board keeps when its day ends, and the
 * status sheet with popups and a dev countdown. The first two tests are pure calculations and
 * succeed at once. The last two run in the "slrdungeons_players" batch, with a mock hunter at
 * GameTestSupport.HUNTER_SPOT and checks inside GameTestSupport.finish. Long.MIN_VALUE serves as
 * "no day" in both the owed rule and a fresh board's ended day.
 */
package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.endgame.tower.EndlessTower;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicBoard;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicClock;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicQuests;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicTemplate;
import fr.jallanor.slrdungeons.network.StatusNetwork;
import fr.jallanor.slrdungeons.status.PenaltyArena;
import fr.jallanor.slrdungeons.status.PenaltyZone;
import fr.jallanor.slrdungeons.status.StatusReader;
import fr.jallanor.slrdungeons.status.SystemPopups;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** The player's sheet, the penalty zone, the countdown the system pushes. */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class StatusGameTests {
	private StatusGameTests() {}

	/** Yesterday's lapse is owed once, and only once, and never the first day. */
	@GameTest(template = "gametest/platform")
	public static void penaltyIsOwedOnlyForYesterday(GameTestHelper helper) {
		// The day number itself is arbitrary, since every case is built relative to it.
		// Long.MIN_VALUE matches what a first board reports as its ended day.
		long today = 20_000L;
		long never = Long.MIN_VALUE;

		// This is the one owed baseline. The third argument must be yesterday, the fourth (done)
		// false, the second earlier than yesterday and not "never", and the last a day before
		// today. Each case below changes one argument away from it.
		helper.assertTrue(PenaltyZone.owed(today, today - 5, today - 1, false, never), "yesterday's lapse owed nothing");
		helper.assertTrue(!PenaltyZone.owed(today, today - 5, today - 1, true, never), "a finished board was punished");
		helper.assertTrue(!PenaltyZone.owed(today, today - 5, today - 2, false, never), "an older board was punished");
		helper.assertTrue(!PenaltyZone.owed(today, today - 1, today - 1, false, never), "a first day was punished");
		helper.assertTrue(!PenaltyZone.owed(today, never, today - 1, false, never), "a hunter never seen was punished");
		helper.assertTrue(!PenaltyZone.owed(today, today - 5, never, false, never), "no board ended, yet owed");
		helper.assertTrue(!PenaltyZone.owed(today, today - 5, today - 1, false, today), "owed twice in a day");
		helper.assertTrue(PenaltyZone.owed(today, today - 5, today - 1, false, today - 1),
				"yesterday's zone excused today's");
		helper.succeed();
	}

	/** The survival time is clamped, the waves fit inside it, and the arena ground stays sweepable. */
	@GameTest(template = "gametest/platform")
	public static void penaltyWavesAndGroundStayInBounds(GameTestHelper helper) {
		// Seconds are clamped to 60..600, so 10 becomes 60, 99999 becomes 600 and 180 is kept.
		helper.assertTrue(PenaltyZone.seconds(10) == 60 && PenaltyZone.seconds(99_999) == 600
				&& PenaltyZone.seconds(180) == 180, "the survival time is not clamped");
		// This sweeps 60 to 600 in 30-second steps, 19 durations. Offsets are in ticks at 20 per
		// second, so a 60-second zone must place every wave before tick 1200.
		for (int seconds = 60; seconds <= 600; seconds += 30) {
			int waves = PenaltyZone.waves(seconds);
			helper.assertTrue(waves >= 2 && waves <= 8,
					seconds + "s holds " + waves + " waves");
			// Starting at -1 lets the first wave fall on tick 0, while later waves must be
			// strictly later than the one before.
			long previous = -1L;
			for (int wave = 1; wave <= waves; wave++) {
				int count = PenaltyZone.creaturesInWave(wave, waves);
				long offset = PenaltyZone.waveOffset(wave, waves, seconds);
				helper.assertTrue(count >= 1 && count <= 10, "wave " + wave + " of " + count);
				helper.assertTrue(offset > previous && offset < seconds * 20L,
						"wave " + wave + " of " + seconds + "s comes at tick " + offset);
				previous = offset;
			}
		}

		// Every block the arena lays down is one the sweep would clear.
		for (int dx = -16; dx <= 16; dx++) for (int dz = -16; dz <= 16; dz++) {
			BlockState floor = PenaltyArena.floorAt(dx, dz);
			BlockState prop = PenaltyArena.propAt(dx, dz);
			helper.assertTrue(PenaltyArena.isOurs(floor), "a floor block the sweep would not clear at " + dx + "," + dz);
			helper.assertTrue(prop.isAir() || PenaltyArena.isOurs(prop), "a prop the sweep would not clear at " + dx + "," + dz);
			// No bone rubble near the centre, where the hunter lands.
			helper.assertTrue(Math.abs(dx) > 3 || Math.abs(dz) > 3 || !prop.is(Blocks.BONE_BLOCK),
					"rubble where the hunter lands at " + dx + "," + dz);
		}

		// Eight slots, each far from the tower.
		for (int slot = 0; slot < 8; slot++) {
			// A squared distance above 1.0E12 means more than a million blocks from the tower's
			// first centre.
			helper.assertTrue(PenaltyZone.centre(slot).distSqr(EndlessTower.centre(0)) > 1.0E12,
					"slot " + slot + " stands near the tower");
		}
		helper.succeed();
	}

	/** The board records the day that ended and whether it was finished. */
	@GameTest(template = "gametest/platform", batch = "slrdungeons_players")
	public static void boardRecordsTheDayThatEnded(GameTestHelper helper) {
		ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
		GameTestSupport.finish(helper, () -> {
			// Clearing and then calling PeriodicQuests.board draws a fresh board, which must
			// report no ended day yet.
			long today = PeriodicClock.today();
			PeriodicBoard.of(hunter).clear();
			PeriodicBoard board = PeriodicQuests.board(hunter);
			helper.assertTrue(board.endedDay() == Long.MIN_VALUE, "a first board recorded an ended day");
			helper.assertTrue(!board.quests(PeriodicTemplate.Scope.DAILY).isEmpty(), "no daily quests were drawn");

			// A new day draws a new board, and the old one is remembered.
			board.period(PeriodicTemplate.Scope.DAILY, today - 1);
			PeriodicQuests.board(hunter);
			PeriodicBoard after = PeriodicBoard.of(hunter);
			helper.assertTrue(after.endedDay() == today - 1 && !after.endedDayDone(),
					"yesterday's unfinished board was recorded as " + after.endedDay() + "/" + after.endedDayDone());

			// A day cleared rolls the same way but reads back cleared.
			List<PeriodicBoard.Quest> daily = after.quests(PeriodicTemplate.Scope.DAILY).stream()
					.map(quest -> quest.at(quest.goal())).toList();
			after.put(PeriodicTemplate.Scope.DAILY, daily);
			after.period(PeriodicTemplate.Scope.DAILY, today - 1);
			PeriodicQuests.board(hunter);
			helper.assertTrue(PeriodicBoard.of(hunter).endedDayDone(), "a finished board was recorded as unfinished");

			// So a finished day has nothing owed, and the dev reset makes it owed again.
			helper.assertTrue(PenaltyZone.standing(hunter) == 0, "a finished day left a penalty owed");
			helper.assertTrue(PenaltyZone.reset(hunter).ok() && PenaltyZone.standing(hunter) == 1,
					"the dev reset did not make it owed");
		}, hunter);
	}

	/** Reading the sheet twice agrees, and a dev countdown starts once and ends. */
	@GameTest(template = "gametest/platform", batch = "slrdungeons_players")
	public static void sheetIsStableAndCountdownEnds(GameTestHelper helper) {
		ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
		GameTestSupport.finish(helper, () -> {
			StatusNetwork.StatusSheet first = StatusReader.read(hunter);
			StatusNetwork.StatusSheet again = StatusReader.read(hunter);
			helper.assertTrue(first.equals(again), "an unchanged hunter read two different sheets");
			// The sheet is read closed, while opening() carries the open flag and its watched()
			// equals the closed sheet. So equality, which counts as a change, ignores the open
			// flag.
			helper.assertTrue(!first.open() && first.opening().open() && first.opening().watched().equals(first),
					"the open flag leaks into what counts as a change");
			helper.assertTrue(first.name().equals(hunter.getGameProfile().getName()),
					"the sheet names " + first.name());
			helper.assertTrue(first.maxHealth() > 0 && first.health() <= first.maxHealth(),
					"health " + first.health() + " / " + first.maxHealth());

			// Popups show, count down and clear.
			SystemPopups.show(hunter, SystemPopups.Kind.NOTICE, Component.literal("check"), null, 3);
			SystemPopups.countdown(hunter, SystemPopups.Kind.WARNING, Component.literal("check"),
					Component.literal("body"), 99);
			SystemPopups.clear(hunter);

			// A dev start of 60 seconds must put the hunter in the zone. A second begin while one
			// runs must be refused, and end must take the hunter out.
			PenaltyZone.Outcome started = PenaltyZone.begin(hunter, true, 60);
			helper.assertTrue(started.ok() && PenaltyZone.inZone(hunter), "a dev countdown did not start");
			helper.assertTrue(PenaltyZone.standing(hunter) == 3, "a countdown is not shown as under way");
			helper.assertTrue(!PenaltyZone.begin(hunter, true, 60).ok(), "a second countdown started over the first");
			helper.assertTrue(PenaltyZone.end(hunter).ok() && !PenaltyZone.inZone(hunter), "the countdown did not end");
		}, hunter);
	}
}
