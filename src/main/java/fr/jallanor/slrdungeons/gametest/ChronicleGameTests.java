/*
 * Runs the gate chronicle and two items through a mocked hunter on a live game-test server. The
 * first test fires quest signals for dungeon clears, a witnessed event and a slain Monarch. After
 * each one it compares the set of chapters the hunter has heard with an expected set that only
 * grows. It then turns the chronicle game rule off and checks that the set stays the same. The
 * second test uses the notebook, then, with invasions off, a stack of two horns, and checks
 * counts, result, cooldown and the message sent. Each test saves the game rule it changes and
 * restores it in a finally block run through GameTestSupport.finish.
 */
package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.story.chronicle.ChronicleScript;
import fr.jallanor.slrdungeons.story.chronicle.GateChronicle;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The chronicle, told to a hunter who clears real dungeons from the catalogue.
 *
 * <p>Chapters are checked one clear at a time, and {@code slrGateChronicle} is turned
 * off at the end to check that nothing more is told.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class ChronicleGameTests {

    private static final String BATCH = "slrdungeons_chronicle";

    private ChronicleGameTests() {}

    /** The dungeon of this rank and kind with the lowest id in the catalogue. */
    private static String dungeon(DungeonRank rank, boolean redGate) {
        // The choice does not depend on catalogue order: entries are filtered by rank and Red Gate
        // flag, and the smallest id in String order wins. If nothing matches, the failure from
        // GameTestSupport is thrown, so the test fails and names the missing rank and kind.
        return ContentIndex.dungeonList().stream()
                .filter(entry -> entry.rank() == rank && entry.redGate() == redGate)
                .min(Comparator.comparing(DungeonEntry::id))
                .map(DungeonEntry::id)
                .orElseThrow(() -> GameTestSupport.failure(
                        "no " + (redGate ? "Red Gate " : "") + rank.id() + " dungeon in the catalogue"));
    }

    private static void cleared(ServerPlayer hunter, String dungeonId) {
        // Emits the same signal a real clear would, with the dungeon id and a count of 1; no
        // dungeon is actually run.
        QuestSignals.emit(hunter, "dungeon_cleared", dungeonId, 1);
    }

    /** Every chapter, in order, and the quiet the switch leaves behind it. */
    @GameTest(template = "gametest/platform", batch = BATCH)
    public static void theChronicleIsToldInOrderOneChapterAClear(GameTestHelper helper) {
        // Called before any signal is emitted below, so each clear in this test can reach the
        // chronicle.
        GateChronicle.listen();
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL,
                GameTestSupport.HUNTER_SPOT);
        MinecraftServer server = helper.getLevel().getServer();
        GameRules.BooleanValue rule = helper.getLevel().getGameRules().getRule(SlrGameRules.GATE_CHRONICLE);
        // The rule's value before the test is kept so the finally block can put it back whatever
        // the assertions do.
        boolean was = rule.get();

        GameTestSupport.finish(helper, () -> {
            try {
                // The rule is forced on and the hunter's heard chapters are forgotten, so the
                // expected set can start empty whatever ran before.
                rule.set(true, server);
                GateChronicle.forget(hunter);

                // The whole set is compared after each step, so a chapter told too early fails as
                // surely as one never told.
                Set<ChronicleScript.Chapter> expected = EnumSet.noneOf(ChronicleScript.Chapter.class);

                cleared(hunter, dungeon(DungeonRank.E, false));
                expected.add(ChronicleScript.Chapter.OPENING);
                helper.assertValueEqual(GateChronicle.heard(hunter), expected,
                        "heard after a first clear");

                cleared(hunter, dungeon(DungeonRank.E, false));
                expected.add(ChronicleScript.Chapter.FIRST_CLEAR);
                helper.assertValueEqual(GateChronicle.heard(hunter), expected,
                        "heard after a second clear");

                // A third E clear tells nothing new.
                cleared(hunter, dungeon(DungeonRank.E, false));
                // The expected set is unchanged here, so any chapter told by a third E clear makes
                // the sets differ.
                helper.assertValueEqual(GateChronicle.heard(hunter), expected,
                        "heard after an E clear with D next");

                // An S clear while D is next adds only RANK_D, not chapters for every rank up to
                // S: ranks are told one step per clear.
                cleared(hunter, dungeon(DungeonRank.S, false));
                expected.add(ChronicleScript.Chapter.RANK_D);
                helper.assertValueEqual(GateChronicle.heard(hunter), expected,
                        "heard after an S clear with D next");

                // A Red Gate clear tells both the next rank's chapter and its own.
                cleared(hunter, dungeon(DungeonRank.A, true));
                // The A-rank Red Gate clear must add two chapters at once: the next rank, C, and
                // the Red Gate chapter itself.
                expected.add(ChronicleScript.Chapter.RANK_C);
                expected.add(ChronicleScript.Chapter.RED_GATE);
                helper.assertValueEqual(GateChronicle.heard(hunter), expected,
                        "heard after a Red Gate clear");

                // These two signals carry no count argument; together they must add GOLDEN_GATE
                // and MONARCH_FALLS.
                QuestSignals.emit(hunter, "event_witnessed", "golden_gate");
                QuestSignals.emit(hunter, "monarch_slain", "monarch_of_frost");
                expected.add(ChronicleScript.Chapter.GOLDEN_GATE);
                expected.add(ChronicleScript.Chapter.MONARCH_FALLS);
                helper.assertValueEqual(GateChronicle.heard(hunter), expected,
                        "heard after a golden gate and a Monarch");

                // After this, both an invasion event and another S clear must leave the set equal
                // to the last expected value.
                rule.set(false, server);
                // With the rule off, nothing further is told.
                QuestSignals.emit(hunter, "event_witnessed", "invasion");
                cleared(hunter, dungeon(DungeonRank.S, false));
                helper.assertValueEqual(GateChronicle.heard(hunter), expected,
                        "heard with slrGateChronicle off");
            } finally {
                // Runs even when an assertion throws, so the server's rule is restored for later
                // tests.
                rule.set(was, server);
            }
        }, hunter);
    }

    /** The notebook is not used up when read, and a horn blown while invasions are off
        fails without costing a horn or a cooldown, and says why. */
    @GameTest(template = "gametest/platform", batch = BATCH)
    public static void theNotebookIsKeptAndAnUnansweredHornIsNotSpent(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL,
                GameTestSupport.HUNTER_SPOT);
        MinecraftServer server = helper.getLevel().getServer();
        GameRules.BooleanValue invasions = helper.getLevel().getGameRules()
                .getRule(SlrGameRules.INVASIONS);
        boolean was = invasions.get();

        GameTestSupport.finish(helper, () -> {
            try {
                ItemStack notebook = new ItemStack((ItemLike) ModItems.ARCHIVIST_NOTEBOOK.get());
                hunter.setItemInHand(InteractionHand.MAIN_HAND, notebook);
                // The item's use is called directly on the held stack, and the count is then read
                // back from the main hand, so the check sees what the hunter holds afterwards.
                notebook.getItem().use(helper.getLevel(), hunter, InteractionHand.MAIN_HAND);
                helper.assertValueEqual(hunter.getMainHandItem().getCount(), 1,
                        "notebooks left after reading one");

                // Invasions are switched off first so that blowing the horn has nothing to answer.
                invasions.set(false, server);
                // Two horns are used so that a spent horn would show as a count of 1 rather than
                // as an empty hand.
                ItemStack horns = new ItemStack((ItemLike) ModItems.HUNTERS_HORN.get(), 2);
                hunter.setItemInHand(InteractionHand.MAIN_HAND, horns);
                InteractionResultHolder<ItemStack> blown = horns.getItem()
                        .use(helper.getLevel(), hunter, InteractionHand.MAIN_HAND);
                helper.assertValueEqual(blown.getResult(), InteractionResult.FAIL,
                        "an unanswered horn's result");
                // A count still at 2 means the refused call took no horn from the stack.
                helper.assertValueEqual(hunter.getMainHandItem().getCount(), 2,
                        "horns left after an unanswered call");
                // The refusal must not put the horns on cooldown either.
                helper.assertFalse(hunter.getCooldowns().isOnCooldown(horns.getItem()),
                        "an unanswered horn rested every horn anyway");

                // And it tells the hunter why.
                helper.assertTrue(GameTestSupport.drainLines(hunter, false).stream()
                                .anyMatch(line -> GameTestSupport.mentions(line,
                                        "message.slrdungeons.hunters_horn.why.off")),
                        "an unanswered horn did not say invasions are off, in a hunter's words");
            } finally {
                // Restores the invasions rule to its value before the test, whether or not an
                // assertion failed.
                invasions.set(was, server);
            }
        }, hunter);
    }
}
