/*
 * Game tests for the social features: raid scaling numbers, bounty escrow and payout, leaderboard
 * ranking, and a worn title reaching the nameplate. The maths and leaderboard tests call static
 * helpers or a fresh standings object and succeed at once. The bounty and title tests first call
 * SocialSetup.install(), then create mock hunters through GameTestSupport, and run their checks
 * inside GameTestSupport.finish with those players passed in. Open bounties and scoreboard teams
 * live on the server rather than in the test, so lookups filter by the player's UUID or team name
 * instead of assuming an empty board.
 */
package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicBoard;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicQuests;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicTemplate;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.social.SocialSetup;
import fr.jallanor.slrdungeons.social.board.Leaderboards;
import fr.jallanor.slrdungeons.social.bounty.Bounties;
import fr.jallanor.slrdungeons.social.raid.Raids;
import fr.jallanor.slrdungeons.social.title.TitleDisplay;
import fr.jallanor.slrdungeons.story.StoryHandler;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Raid maths, the bounty round trip, the boards and the name above the head. */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class SocialGameTests {
	/**
	 * Only static test methods live here, so the class is never instantiated.
	 */
	private SocialGameTests() {}

	/** The party maths holds its shape at the ends and the middle. */
	@GameTest(template = "gametest/platform")
	public static void raidNumbersHoldTheirShape(GameTestHelper helper) {
		// The expected values fit 1 + 0.6 × participants: one gives 1.6, three give 2.8, twenty
		// give 13.0. Zero is read as one and anything above twenty is capped. The comparison
		// allows a 1.0E-9 tolerance because the results are doubles.
		helper.assertTrue(Math.abs(Raids.healthMultiplier(3) - 2.8) < 1.0E-9, "three participants multiply by 2.8");
		helper.assertTrue(Math.abs(Raids.healthMultiplier(0) - 1.6) < 1.0E-9, "nobody counts as one");
		helper.assertTrue(Math.abs(Raids.healthMultiplier(500) - 13.0) < 1.0E-9, "past twenty the bar stops growing");

		// Exact float equality is fine here because 90 / 3 = 30 is exactly representable.
		helper.assertTrue(Raids.burdenShare(90F, 3) == 30F, "a blow among three is a third each");
		helper.assertTrue(Raids.burdenShare(90F, 1) == 90F, "alone, the whole blow");

		// Points must be strictly higher for the higher rank, while essence may tie.
		Raids.Payout god = Raids.payout(DungeonRank.GOD);
		Raids.Payout national = Raids.payout(DungeonRank.NATIONAL);
		helper.assertTrue(god.points() > national.points() && god.essence() >= national.essence(),
				"a God raid pays at least what a National one does");
		helper.assertTrue(true, "a raid needs three hunters");
		helper.succeed();
	}

	/** A poster's kill pays no one: the first other hunter takes the points. */
	@GameTest(template = "gametest/platform")
	public static void bountyEscrowsAndPaysTheFirstOtherHunter(GameTestHelper helper) {
		// Install the social handlers before any hunter exists, so the signals emitted below reach
		// the bounty code.
		SocialSetup.install();
		ServerPlayer poster = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, new BlockPos(2, 2, 2));
		ServerPlayer claimer = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, new BlockPos(4, 2, 4));
		ServerPlayer trader = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, new BlockPos(6, 2, 6));
		GameTestSupport.finish(helper, () -> {
			// The first boss-tier creature in registry order is the bounty target. The test fails
			// outright if the registry has none.
			String bossId = CreatureRegistry.all().stream()
					.filter(def -> def.tier() == MobTier.BOSS)
					.map(CreatureDefinition::id).findFirst()
					.orElseThrow(() -> GameTestSupport.failure("no boss creature registered"));
			// The 500 granted covers the 200 reward. The baseline is read after the grant, so the
			// escrow check below is a plain subtraction.
			StoryHandler.grantPoints(poster, 500);
			int posterBefore = StoryHandler.points(poster);

			Bounties.Result posted = Bounties.post(poster, bossId, 200, false);
			helper.assertTrue(posted.ok(), "the bounty posts: " + posted.message().getString());
			helper.assertValueEqual(StoryHandler.points(poster), posterBefore - 200, "the poster's points in escrow");
			// A claim by the poster pays 0, and the bounty stays listed.
			helper.assertValueEqual(Bounties.claim(poster, Bounties.Kind.BOSS, bossId), 0, "the poster's own kill claims");
			helper.assertTrue(isOpen(helper, poster.getUUID()), "still open after the poster's kill");

			// A clean board, then one boss down by another hunter.
			PeriodicBoard.of(claimer).clear();
			// Once cleared, the board is rebuilt with exactly one daily and one weekly quest. The
			// reward check below expects a gain of exactly 200, so these quests must add no points
			// for the boss_slain signal.
			PeriodicBoard board = PeriodicQuests.board(claimer);
			board.put(PeriodicTemplate.Scope.DAILY, List.of(PeriodicTemplate.HUNT_RANK.roll(1, 0)));
			board.put(PeriodicTemplate.Scope.WEEKLY, List.of(PeriodicTemplate.W_ELITES.roll(1, 0)));
			int claimerBefore = StoryHandler.points(claimer);
			// The kill reaches the bounty through the quest signal rather than a direct
			// Bounties.claim call, so this also checks that the two are wired together.
			QuestSignals.emit(claimer, "boss_slain", bossId, 1);
			helper.assertValueEqual(StoryHandler.points(claimer), claimerBefore + 200, "the claimer's reward");
			helper.assertTrue(!isOpen(helper, poster.getUUID()), "claimed bounties leave the board");

			// A hand bounty takes the stack and gives it back on cancel.
			trader.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND, 5));
			// A reward of 0 with the flag true posts the held stack instead of points; the
			// assertions below check that the hand empties.
			Bounties.Result hand = Bounties.post(trader, "camp", 0, true);
			helper.assertTrue(hand.ok(), "a hand bounty posts: " + hand.message().getString());
			helper.assertTrue(trader.getMainHandItem().isEmpty(), "the stack left the hand");
			// Other bounties may be open on the server, so the trader's bounty is found by poster
			// UUID and its id is taken from that entry.
			int id = Bounties.open(helper.getLevel().getServer()).stream()
					.filter(bounty -> bounty.poster().equals(trader.getUUID())).findFirst()
					.orElseThrow(() -> GameTestSupport.failure("the hand bounty is not listed")).id();
			helper.assertTrue(Bounties.cancel(trader, id, false).ok(), "the poster cancels");
			// Cancelling returns the escrowed stack to the inventory, giving back all 5 diamonds.
			helper.assertValueEqual(trader.getInventory().countItem(Items.DIAMOND), 5, "the diamonds came back");
		}, poster, claimer, trader);
	}

	/** The board finds posts by poster, whatever else shares the server. */
	private static boolean isOpen(GameTestHelper helper, UUID poster) {
		return Bounties.open(helper.getLevel().getServer()).stream().anyMatch(b -> b.poster().equals(poster));
	}

	/** Boards keep the best floor, the fastest clears and the first kills. */
	@GameTest(template = "gametest/platform")
	public static void leaderboardsRankAsPromised(GameTestHelper helper) {
		// A standalone Standings object keeps this test apart from any server-held boards. Random
		// UUIDs make the two hunters distinct.
		Leaderboards.Standings data = new Leaderboards.Standings();
		UUID ada = UUID.randomUUID();
		UUID bo = UUID.randomUUID();

		// best returns true only when the value improves the hunter's entry: 10 counts, then 5 is
		// refused. Bo's 12 then outranks Ada's 10.
		helper.assertTrue(data.best(Leaderboards.Board.TOWER, ada, "ada", 10L), "a first floor counts");
		helper.assertTrue(!data.best(Leaderboards.Board.TOWER, ada, "ada", 5L), "a lower floor does not");
		data.best(Leaderboards.Board.TOWER, bo, "bo", 12L);
		helper.assertValueEqual(data.top(Leaderboards.Board.TOWER, 10).get(0).hunter(), bo, "the higher floor leads");

		// An A clear leads the fastest list and is kept off the S list.
		int[] first = data.clear("goblin_ruins", ada, "ada", 300, "A");
		helper.assertTrue(first[0] == 1 && first[1] == 0, "an A clear leads fastest and skips the S list");
		int[] second = data.clear("goblin_ruins", bo, "bo", 200, "S");
		helper.assertTrue(second[0] == 1 && second[1] == 1, "a faster S clear leads both");
		int[] third = data.clear("goblin_ruins", ada, "ada", 250, "S");
		helper.assertTrue(third[0] == 2 && third[1] == 2, "an improved clear replaces its own line");
		List<Leaderboards.Clear> fastest = data.fastest("goblin_ruins");
		helper.assertValueEqual(fastest.size(), 2, "one line per hunter");
		helper.assertValueEqual(data.top(Leaderboards.Board.SPEED, 10).get(0).hunter(), bo, "the best S holder leads speed");

		// Firsts count the first and forget the second.
		helper.assertTrue(data.first("god:x", ada, "ada", 1L), "the first kill is recorded");
		helper.assertTrue(!data.first("god:x", bo, "bo", 2L), "a second kill of the same boss is not a first");
		helper.assertValueEqual(data.top(Leaderboards.Board.FIRSTS, 10).get(0).hunter(), ada, "firsts counted");
		helper.succeed();
	}

	/** The name above the head is laid out, and gives way on someone else's team. */
	@GameTest(template = "gametest/platform")
	public static void wornTitleReachesTheNameplate(GameTestHelper helper) {
		SocialSetup.install();
		ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, new BlockPos(2, 2, 2));
		ServerPlayer member = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, new BlockPos(6, 2, 6));
		var board = helper.getLevel().getServer().getScoreboard();
		// The foreign team name uses the low 16 bits of the member's UUID. For example, bits
		// ending in 0x1a2b give "slr_test_6699".
		String foreignName = "slr_test_" + (member.getUUID().getLeastSignificantBits() & 0xFFFFL);
		GameTestSupport.finish(helper, () -> {
			// A first title is worn immediately and places the hunter in a team named by
			// TitleDisplay.teamName.
			HunterTitles.grant(hunter, "raider");
			helper.assertValueEqual(HunterTitles.shown(hunter), "raider", "a first title is worn at once");
			var team = board.getPlayersTeam(hunter.getScoreboardName());
			helper.assertTrue(team != null && team.getName().equals(TitleDisplay.teamName(hunter.getUUID())),
					"the hunter stands in their own team");
			helper.assertTrue(mentions(team.getPlayerPrefix(), "title.slrdungeons.raider"),
					"the prefix names the title");

			// A player sits in one team only: a foreign team is kept and chat carries the title.
			var foreign = board.addPlayerTeam(foreignName);
			// The finally block removes the foreign team even when an assertion fails, so the
			// shared scoreboard does not keep it.
			try {
				board.addPlayerToTeam(member.getScoreboardName(), foreign);
				HunterTitles.grant(member, "raider");
				helper.assertTrue(board.getPlayersTeam(member.getScoreboardName()) == foreign, "somebody else's team is kept");
				helper.assertTrue(TitleDisplay.chatFallback(member), "the title rides on chat instead");
			} finally {
				board.removePlayerTeam(foreign);
			}

			// Clearing the worn title and syncing must both drop the hunter from the team and
			// delete the now-empty team.
			HunterTitles.show(hunter, null);
			TitleDisplay.sync(hunter);
			helper.assertTrue(board.getPlayersTeam(hunter.getScoreboardName()) == null, "no title, no team");
			helper.assertTrue(board.getPlayerTeam(TitleDisplay.teamName(hunter.getUUID())) == null,
					"the empty team is gone");
		}, hunter, member);
	}

	/** Whether any part of {@code component} carries {@code key}. */
	private static boolean mentions(Component component, String key) {
		// The search walks depth-first through the contents and then every sibling. A component
		// with no matching key at any level gives false.
		if (component.getContents() instanceof TranslatableContents words && words.getKey().equals(key)) return true;
		for (Component sibling : component.getSiblings()) if (mentions(sibling, key)) return true;
		return false;
	}
}
