/*
 * Game tests that drive the world quest system through a mock hunter: offers gated by rank band
 * and level, hidden quests uncovered by signals, choices and their follow-ups, progress driven by
 * signals, the record's persistence and network round trip, reward payment with point fallbacks,
 * and the guards on turning in and abandoning. Each test creates a hunter with
 * GameTestSupport.mockHunter, runs its checks inside GameTestSupport.finish, and seeds or reads
 * the same live WorldQuestState that the WorldQuests calls update. Tests that need signals to
 * reach quests call WorldQuests.listen before they emit. The choice test also relies on a
 * QuestSignals listener, registered once, that stores choice_made subjects in CHOICES.
 */
package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.quest.world.HunterSignals;
import fr.jallanor.slrdungeons.quest.world.WorldBand;
import fr.jallanor.slrdungeons.quest.world.WorldQuest;
import fr.jallanor.slrdungeons.quest.world.WorldQuestBook;
import fr.jallanor.slrdungeons.quest.world.WorldQuestEntry;
import fr.jallanor.slrdungeons.quest.world.WorldQuestState;
import fr.jallanor.slrdungeons.quest.world.WorldQuests;
import fr.jallanor.slrdungeons.quest.world.WorldRewards;
import fr.jallanor.slrdungeons.story.StoryHandler;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The template names in the GameTest annotations are used as written, without the class name as a
 * prefix, so every test loads the shared "gametest/platform" structure.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class WorldQuestGameTests {

    /**
     * Holds the last choice_made subject seen for each hunter, keyed by UUID so that separate mock
     * hunters never overwrite each other's entries. The listener in listenForChoices writes to it,
     * and the choice test reads it and then removes its own entry.
     */
    private static final Map<UUID, String> CHOICES = new ConcurrentHashMap<>();
    /**
     * Flips to true on the first call to listenForChoices, so the QuestSignals listener is added
     * only once however many times the choice test runs.
     */
    private static final AtomicBoolean LISTENING = new AtomicBoolean();

    /**
     * The class only holds static tests, so it is never instantiated.
     */
    private WorldQuestGameTests() {
    }

    /**
     * WorldQuests.listen runs on every call and is not guarded, while the extra choice listener is
     * guarded. The compareAndSet lets exactly one caller move the flag from false to true and
     * register the listener.
     */
    private static void listenForChoices() {
        WorldQuests.listen();
        if (LISTENING.compareAndSet(false, true)) {
            QuestSignals.listen((hunter, signal, subject, amount) -> {
                // Signals of other kinds, and choice signals with no subject, are ignored. For a
                // choice the subject has the form "quest:option", for example
                // "wq_escapee_camp:spare".
                if ("choice_made".equals(signal) && subject != null) {
                    CHOICES.put(hunter.getUUID(), subject);
                }
            });
        }
    }

    /**
     * Turns a missing quest id into a test failure that names the id, instead of an empty Optional
     * surfacing later.
     */
    private static WorldQuest quest(String id) {
        return WorldQuestBook.byId(id).orElseThrow(() -> GameTestSupport.failure("no world quest " + id));
    }

    /** Offers follow the hunter's rank and level; unfound hidden quests stay off the page. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void offersFollowRankAndLevel(GameTestHelper helper) {
        // A survival-mode hunter at the shared spot. Other tests use the same setup unless they
        // need the hunter out of reach of a giver.
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            WorldQuestState state = WorldQuestState.of(hunter);
            // Rank 1, level 1 is treated as band E here. The state fetched above is then read
            // straight back, so refresh must write into that same record.
            WorldQuests.refresh(hunter, 1, 1, false);
            helper.assertValueEqual(state.status("wq_drill"), WorldQuestState.Status.AVAILABLE,
                    "the drill at E, level 1");
            // The letter stays NONE because its prerequisite, the drill, is not DONE yet.
            helper.assertValueEqual(state.status("wq_sealed_letter"), WorldQuestState.Status.NONE,
                    "the letter before the drill is done");
            helper.assertValueEqual(state.status("wq_examiner"), WorldQuestState.Status.NONE,
                    "the examiner at E");
            helper.assertValueEqual(state.status("wq_strange_crystal"), WorldQuestState.Status.NONE,
                    "a hidden quest unfound");

            // Rank 5 at level 70 falls in band A, as the WorldBand.of check below confirms. That
            // opens the examiner but not quests beyond S.
            WorldQuests.refresh(hunter, 5, 70, false);
            helper.assertValueEqual(state.status("wq_examiner"), WorldQuestState.Status.AVAILABLE,
                    "the examiner at A, level 70");
            helper.assertValueEqual(state.status("wq_beyond_the_ladder"), WorldQuestState.Status.NONE,
                    "past-S work at A");

            helper.assertValueEqual(WorldBand.of(5, 70), WorldBand.A, "the band of an A-rank hunter");
            // No hidden quest was found in this test, so any page entry whose quest is hidden
            // counts as a leak. quest() would also fail the test if the page named an id the book
            // does not know.
            boolean leaked = WorldQuests.entries(hunter).stream()
                    .anyMatch(entry -> quest(entry.quest()).hidden());
            helper.assertFalse(leaked, "An unfound hidden quest reached the page");
        }, hunter);
    }

    /** Hidden quests appear when their signal lands, and obey the rank gate like everything else. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void hiddenQuestsAreFoundBySignals(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            // Without this, the emits below would not reach the world quest handlers, and no
            // status would change.
            WorldQuests.listen();
            WorldQuestState state = WorldQuestState.of(hunter);

            // Finding the crystal moves its hidden quest straight to ACTIVE without a refresh, and
            // the page then lists it.
            QuestSignals.emit(hunter, "item_found", "slrdungeons:strange_crystal", 1);
            helper.assertValueEqual(state.status("wq_strange_crystal"), WorldQuestState.Status.ACTIVE,
                    "the crystal quest after finding the crystal");
            helper.assertTrue(WorldQuests.entries(hunter).stream()
                            .anyMatch(entry -> entry.quest().equals("wq_strange_crystal")),
                    "A found hidden quest is missing from the page");

            // Picking up a fragment is not the trigger. Using one is, and it raises the found
            // count from 0 to 1.
            QuestSignals.emit(hunter, "item_found", "slrdungeons:map_fragment", 1);
            helper.assertValueEqual(state.status("wq_map_fragments"), WorldQuestState.Status.NONE,
                    "the map after a fragment picked up");
            QuestSignals.emit(hunter, "item_used", "slrdungeons:map_fragment", 1);
            helper.assertValueEqual(state.found("wq_map_fragments"), 1, "the map read");
            // With the trigger met, the quest still stays NONE because the hunter has no rank yet
            // and the quest needs C.
            helper.assertValueEqual(state.status("wq_map_fragments"), WorldQuestState.Status.NONE,
                    "the map below C rank");

            // Rank 3 at level 30 is band C. The next refresh applies the rank gate and activates
            // the already found map quest.
            WorldQuests.refresh(hunter, 3, 30, false);
            helper.assertValueEqual(state.status("wq_map_fragments"), WorldQuestState.Status.ACTIVE,
                    "the map once the hunter reaches C");
        }, hunter);
    }

    /** A choice is recorded, signalled, and leads to its follow-up. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void choicesAreRememberedAndLeadSomewhere(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            // Registers the choice_made listener so CHOICES can be checked after the camp choice.
            listenForChoices();
            WorldQuestState state = WorldQuestState.of(hunter);

            // the instructor is not here: nothing recorded, the question still holds
            state.status("wq_drill", WorldQuestState.Status.DONE);
            // The letter is placed in DECIDING with its prerequisite done, so only the missing
            // instructor can explain the refusal that follows.
            state.status("wq_sealed_letter", WorldQuestState.Status.DECIDING);
            // A refused choice returns false and leaves both the status and the stored choice
            // untouched.
            helper.assertFalse(WorldQuests.choose(hunter, state, quest("wq_sealed_letter"), "return"),
                    "The letter was returned with no instructor anywhere near");
            helper.assertValueEqual(state.status("wq_sealed_letter"), WorldQuestState.Status.DECIDING,
                    "the letter after a refused choice");

            // the camp's choice, with the dungeon it watches set as its target
            state.status("wq_escapee_camp", WorldQuestState.Status.DECIDING);
            // The target names the dungeon whose clear later completes the chosen branch.
            state.target("wq_escapee_camp", "goblin_ruins");
            // Choosing "spare" must set the quest to DONE, store "spare" as its choice, and emit
            // choice_made with subject "wq_escapee_camp:spare".
            helper.assertTrue(WorldQuests.choose(hunter, state, quest("wq_escapee_camp"), "spare"),
                    "Sparing the chief was refused");
            helper.assertValueEqual(state.status("wq_escapee_camp"), WorldQuestState.Status.DONE,
                    "the camp after the choice");
            helper.assertValueEqual(state.choice("wq_escapee_camp"), "spare", "the remembered choice");
            helper.assertValueEqual(CHOICES.get(hunter.getUUID()), "wq_escapee_camp:spare",
                    "CHOICE_MADE's subject");

            // The refresh reads the stored choice, so only the spared branch's follow-up becomes
            // ACTIVE and the other branch stays NONE.
            WorldQuests.refresh(hunter, 3, 30, false);
            helper.assertValueEqual(state.status("wq_chiefs_gate"), WorldQuestState.Status.ACTIVE,
                    "the spared chief's follow-up");
            helper.assertValueEqual(state.status("wq_trophy"), WorldQuestState.Status.NONE,
                    "the finished chief's follow-up");

            // and what the hunter does next is read from the dungeon that was watched
            WorldQuests.listen();
            // A clear of a dungeon other than the stored target leaves the follow-up ACTIVE.
            QuestSignals.emit(hunter, "dungeon_cleared", "somewhere_else", 1);
            helper.assertValueEqual(state.status("wq_chiefs_gate"), WorldQuestState.Status.ACTIVE,
                    "the chief's gate after another clear");
            // Only a clear of "goblin_ruins", the target set on the camp, completes the chief's
            // gate.
            QuestSignals.emit(hunter, "dungeon_cleared", "goblin_ruins", 1);
            helper.assertValueEqual(state.status("wq_chiefs_gate"), WorldQuestState.Status.DONE,
                    "the chief's gate after its own clear");
            // Removes this hunter's entry so the static map does not keep growing across runs.
            CHOICES.remove(hunter.getUUID());
        }, hunter);
    }

    /** Rank-bound deeds are judged on the spot; rises are only credited when they happened. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void rankBoundDeedsAndRisesAreJudgedHonestly(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            // The listener must be registered for the clear below to be judged at all, so an
            // unchanged ACTIVE result means the clear was rejected, not that it went unseen.
            WorldQuests.listen();
            WorldQuestState state = WorldQuestState.of(hunter);

            // a clear nobody watched does not complete the drill
            state.status("wq_drill", WorldQuestState.Status.ACTIVE);
            // The drill needs a clear that was watched. This bare signal has nothing behind it, so
            // the drill stays ACTIVE.
            QuestSignals.emit(hunter, "dungeon_cleared", "goblin_ruins", 1);
            helper.assertValueEqual(state.status("wq_drill"), WorldQuestState.Status.ACTIVE,
                    "the flawless E-rank drill after a clear nobody watched");

            // a rise is never signalled on first sighting, and only once per level
            helper.assertFalse(HunterSignals.noticeRise(hunter, 1, 5), "A first sighting was signalled as a rise");
            // The call at level 5 recorded a baseline. Level 6 is a gain over it, so a rise is
            // reported.
            helper.assertTrue(HunterSignals.noticeRise(hunter, 1, 6), "A level gained was not signalled");
            // Level 6 is now the recorded level, so the same level reported again is not a rise.
            helper.assertFalse(HunterSignals.noticeRise(hunter, 1, 6), "The same level was signalled twice");
        }, hunter);
    }

    /** The record survives copying, and the quest page survives the wire. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void recordSurvivesCopyAndWire(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            WorldQuestState state = WorldQuestState.of(hunter);
            // Seeds every kind of entry the record holds: status, choice, progress, found count,
            // target, relic and famous rank. That way the copy below checks each one.
            state.status("wq_black_market", WorldQuestState.Status.DONE);
            state.choice("wq_black_market", "report");
            state.status("wq_ledger", WorldQuestState.Status.ACTIVE);
            state.progress("wq_ledger", 1);
            state.found("wq_map_fragments", 2);
            state.target("wq_escapee_camp", "goblin_ruins");
            state.relic("relic_frost_eye");
            state.famous(4);

            // The world quest record is stored under "slrdungeons_world_quests" in the persisted
            // player data. It is copied so the checks read a detached tag, not the live one.
            CompoundTag copied = GameTestSupport.persisted(hunter).getCompound("slrdungeons_world_quests").copy();
            // Builds a state over the copied tag rather than over the hunter, so each value has to
            // come from the saved data.
            WorldQuestState back = WorldQuestState.over(copied);
            helper.assertValueEqual(back.status("wq_black_market"), WorldQuestState.Status.DONE,
                    "a finished quest after a copy");
            // satisfied takes a "quest:choice" key and is true only for the choice actually
            // stored, so "report" passes and "sell" does not.
            helper.assertTrue(back.satisfied("wq_black_market:report"), "A remembered choice was lost in the copy");
            helper.assertFalse(back.satisfied("wq_black_market:sell"), "The copy remembers the wrong choice");
            helper.assertValueEqual(back.progress("wq_ledger"), 1, "progress after a copy");
            helper.assertValueEqual(back.found("wq_map_fragments"), 2, "trigger progress after a copy");
            helper.assertValueEqual(back.target("wq_escapee_camp"), "goblin_ruins", "a target after a copy");
            helper.assertTrue(back.hasRelic("relic_frost_eye"), "A relic record was lost in the copy");
            helper.assertValueEqual(back.famous(), 4, "the famous-hunter rank after a copy");

            // The fields are set by position. The round trip below only checks that each one comes
            // back equal.
            WorldQuestEntry entry = new WorldQuestEntry("wq_ledger", WorldQuestState.Status.ACTIVE.code(), 1, 3, "", true);
            ModNetwork.WorldQuestPage page = new ModNetwork.WorldQuestPage(
                    true, "quartermaster", "c_b",
                    List.of(entry, new WorldQuestEntry("wq_black_market", WorldQuestState.Status.DONE.code(), 0, 0, "report", true)));
            // RegistryFriendlyByteBuf needs the level's registry access, even though this page
            // carries only plain values.
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
            try {
                ModNetwork.WorldQuestPage.STREAM_CODEC.encode(buffer, page);
                // The decoded page is compared with equals against the one encoded, so every field
                // in both entries must come back unchanged.
                helper.assertValueEqual(ModNetwork.WorldQuestPage.STREAM_CODEC.decode(buffer), page,
                        "a world quest page after a trip through the wire");
            } finally {
                // Releases the Netty buffer even when encoding or the assertion throws.
                buffer.release();
            }
        }, hunter);
    }

    /** Relics are unique and a missing one never costs the reward. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void relicsAreUniqueAndRewardsNeverVanish(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            WorldQuestState state = WorldQuestState.of(hunter);
            List<WorldQuest.Reward> relic = List.of(WorldQuest.Reward.relic("relic_frost_eye"));
            // Whether the relic item exists decides what the first payment should do: record the
            // relic, or pay points instead.
            boolean exists = WorldRewards.item("relic_frost_eye").isPresent();

            int before = StoryHandler.points(hunter);
            WorldRewards.pay(hunter, state, WorldBand.C_B, relic);
            int afterFirst = StoryHandler.points(hunter);
            // The relic is recorded only when its item exists.
            helper.assertValueEqual(state.hasRelic("relic_frost_eye"), exists,
                    "the relic record after a first payment (item present: " + exists + ")");
            if (!exists) {
                // When the item is missing the relic cannot be given, so the payment must be made
                // in story points instead.
                helper.assertTrue(afterFirst > before, "A relic missing from this build paid nothing");
            }

            // A second payment of the same relic must still raise the points. Since relics are
            // unique, it cannot simply add a second copy.
            WorldRewards.pay(hunter, state, WorldBand.C_B, relic);
            helper.assertTrue(StoryHandler.points(hunter) > afterFirst, "A second relic paid nothing");

            // an item this build does not have is paid in points instead
            int beforeMissing = StoryHandler.points(hunter);
            // Two of an item the game does not have, paid in band S, must add exactly twice S's
            // fallback. With a fallback of n points, the difference is 2n.
            WorldRewards.pay(hunter, state, WorldBand.S, List.of(WorldQuest.Reward.item("gametest_no_such_item", 2)));
            helper.assertValueEqual(StoryHandler.points(hunter) - beforeMissing,
                    WorldBand.S.fallbackPoints() * 2, "points paid for two of an item this build does not have");
        }, hunter);
    }

    /** Delivery quests cannot be handed in at large: the quartermaster must be at hand. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void deliveriesNeedTheGiver(GameTestHelper helper) {
        // away from the usual hunter spot, with no quartermaster in reach
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, new BlockPos(1, 1, 1));
        // The hunter spawns at (1, 1, 1) instead of the usual spot, which leaves no quartermaster
        // within reach.
        GameTestSupport.finish(helper, () -> {
            WorldQuestState state = WorldQuestState.of(hunter);
            WorldQuest run = quest("wq_essence_run");
            state.status(run.id(), WorldQuestState.Status.ACTIVE);
            WorldRewards.give(hunter, "gate_essence", 3);
            // The count is read after giving rather than assumed to be 3, so any essence the
            // hunter already held does not break the comparison.
            int held = WorldRewards.count(hunter, "gate_essence");

            // With no giver near, the turn-in returns false, keeps all the essence and leaves the
            // quest ACTIVE.
            helper.assertFalse(WorldQuests.turnIn(hunter, state, run),
                    "Essence was handed over with no quartermaster in reach");
            helper.assertValueEqual(WorldRewards.count(hunter, "gate_essence"), held,
                    "essence carried after a refused hand-over");
            helper.assertValueEqual(state.status(run.id()), WorldQuestState.Status.ACTIVE,
                    "the delivery after a refusal");
        }, hunter);
    }

    /** Quests that hand something over ask for it back when dropped. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void abandoningAsksForWhatTheQuestHandedOver(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            WorldQuestState state = WorldQuestState.of(hunter);
            WorldQuest letter = quest("wq_sealed_letter");
            // Fails with a clear message before get(0) below could throw on an empty list.
            helper.assertFalse(letter.gives().isEmpty(), "the letter quest hands nothing over any more");
            String item = letter.gives().get(0).item();
            // The drill is marked done because the letter quest is gated on it.
            state.status("wq_drill", WorldQuestState.Status.DONE);

            // without the letter in hand, the abandon is refused
            state.status(letter.id(), WorldQuestState.Status.ACTIVE);
            // Confirms the hunter starts with none of the handed-over item, so the refusal below
            // is caused by its absence.
            helper.assertValueEqual(WorldRewards.count(hunter, item), 0, "letters carried before the abandon");
            // Abandoning is refused while the handed-over item cannot be taken back, and the
            // status stays ACTIVE.
            helper.assertFalse(WorldQuests.abandon(hunter, state, letter),
                    "the quest went back on the board without its letter");
            helper.assertValueEqual(state.status(letter.id()), WorldQuestState.Status.ACTIVE,
                    "the letter quest after a refused abandon");

            // with the letter in hand, the abandon goes through and takes it back
            helper.assertTrue(WorldRewards.give(hunter, item, 1), "the letter could not be put in hand");
            // With the item in hand, the abandon succeeds, takes the item back and returns the
            // quest to AVAILABLE.
            helper.assertTrue(WorldQuests.abandon(hunter, state, letter),
                    "an abandon with the letter in hand was refused");
            helper.assertValueEqual(state.status(letter.id()), WorldQuestState.Status.AVAILABLE,
                    "the letter quest after abandoning");
            helper.assertValueEqual(WorldRewards.count(hunter, item), 0, "the letter was not taken back");
        }, hunter);
    }
}
