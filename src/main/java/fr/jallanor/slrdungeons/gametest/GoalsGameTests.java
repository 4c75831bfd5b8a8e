package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.goals.codex.CodexRewards;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicBoard;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicClock;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicQuests;
import fr.jallanor.slrdungeons.goals.periodic.PeriodicTemplate;
import fr.jallanor.slrdungeons.progress.DungeonCodex;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.story.StoryHandler;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for the periodic quests and the Codex pages. The player tests
 * run in the {@code slrdungeons_players} batch.
 *
 * <p>The Codex tests drive {@link CodexRewards} and {@link DungeonCodex}
 * directly instead of walking a dungeon.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class GoalsGameTests {

    private GoalsGameTests() {}

    // ---- quest signals --------------------------------------------------

    /** Everything heard on the {@link QuestSignals} bus, per hunter. */
    private static final Map<UUID, List<String>> HEARD = new ConcurrentHashMap<>();
    private static final AtomicBoolean LISTENING = new AtomicBoolean();

    /** Subscribes to the signal bus once for the whole class. */
    private static void listen() {
        PeriodicQuests.listen();
        // Only the first caller subscribes. A second listener would add every signal to HEARD
        // again, so each test calls listen() freely.
        if (LISTENING.compareAndSet(false, true)) {
            QuestSignals.listen((hunter, signal, subject, qty) -> {
                if ("periodic_quest_done".equals(signal)
                        || "codex_page_done".equals(signal)) {
                    // Entries are kept per hunter UUID as "signal=subject", for example
                    // "periodic_quest_done=daily:hunt_rank". Tests with different hunters
                    // therefore never see each other's signals.
                    HEARD.computeIfAbsent(hunter.getUUID(), id -> new CopyOnWriteArrayList<>())
                            .add(signal + "=" + subject);
                }
            });
        }
    }

    /**
     * A hunter with nothing heard gets an empty list, so this is false rather than failing.
     */
    private static boolean heard(ServerPlayer hunter, String signal, String subject) {
        return HEARD.getOrDefault(hunter.getUUID(), List.of())
                .contains(signal + "=" + subject);
    }

    /** Lays a known board from the given daily and weekly templates. */
    private static void lay(ServerPlayer hunter, List<PeriodicTemplate> daily,
            List<PeriodicTemplate> weekly) {
        // The board is cleared before it is fetched, so the put calls below replace every slot of
        // both scopes.
        PeriodicBoard.of(hunter).clear();
        PeriodicBoard board = PeriodicQuests.board(hunter);
        // Each template is rolled with the same fixed arguments, so the laid board is the same on
        // every run.
        board.put(PeriodicTemplate.Scope.DAILY,
                daily.stream().map(t -> t.roll(1, 0)).toList());
        board.put(PeriodicTemplate.Scope.WEEKLY,
                weekly.stream().map(t -> t.roll(1, 0)).toList());
    }

    // ---- the clock ------------------------------------------------------

    /** The day turns at 04:00, the week turns at 04:00 on Monday. */
    @GameTest(template = "gametest/platform")
    public static void boardsTurnAtFourAndOnMonday(GameTestHelper helper) {
        // UTC has no daylight shifts, so the fixture hours mean the same on any server.
        ZoneId zone = ZoneOffset.UTC;
        // 2026-09-14 is a Monday.
        helper.assertTrue(LocalDate.of(2026, 9, 14).getDayOfWeek() == DayOfWeek.MONDAY,
                "the fixture day is not a Monday");

        Instant sundayLate = LocalDateTime.of(2026, 9, 13, 23, 0).atZone(zone).toInstant();
        Instant beforeFour = LocalDateTime.of(2026, 9, 14, 3, 59).atZone(zone).toInstant();
        Instant afterFour = LocalDateTime.of(2026, 9, 14, 4, 0).atZone(zone).toInstant();
        Instant tuesday = LocalDateTime.of(2026, 9, 15, 12, 0).atZone(zone).toInstant();

        // 23:00 the night before and 03:59 belong to the same day.
        helper.assertTrue(PeriodicClock.dayIndex(beforeFour, zone)
                == PeriodicClock.dayIndex(sundayLate, zone),
                "03:59 and 23:00 the night before are different days");
        // dayIndex steps by one when the day turns. weekIndex steps by seven below, so it counts
        // in days, not in weeks.
        helper.assertTrue(PeriodicClock.dayIndex(afterFour, zone)
                == PeriodicClock.dayIndex(beforeFour, zone) + 1,
                "the day did not turn at 04:00");

        // The week turns at 04:00 on Monday, and Tuesday stays in that week.
        helper.assertTrue(PeriodicClock.weekIndex(afterFour, zone)
                == PeriodicClock.weekIndex(beforeFour, zone) + 7,
                "the week did not turn at 04:00 on Monday");
        helper.assertTrue(PeriodicClock.weekIndex(tuesday, zone)
                == PeriodicClock.weekIndex(afterFour, zone),
                "Tuesday is not in Monday's week");

        // The next resets are given in epoch seconds.
        helper.assertTrue(
                PeriodicClock.nextDailyReset(tuesday, zone)
                        == LocalDateTime.of(2026, 9, 16, 4, 0).atZone(zone).toEpochSecond(),
                "the next daily reset after Tuesday noon is not Wednesday 04:00");
        // Tuesday noon is six days and sixteen hours before the following Monday 04:00, not the
        // Monday already past.
        helper.assertTrue(
                PeriodicClock.nextWeeklyReset(tuesday, zone)
                        == LocalDateTime.of(2026, 9, 21, 4, 0).atZone(zone).toEpochSecond(),
                "the next weekly reset after Tuesday is not the following Monday 04:00");
        helper.succeed();
    }

    // ---- the draw -------------------------------------------------------

    /** 3 daily + 2 weekly, each of its own scope, the same day the same. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void boardDrawsThreeDailiesAndTwoWeeklies(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            PeriodicBoard.of(hunter).clear();
            PeriodicBoard board = PeriodicQuests.board(hunter);
            for (PeriodicTemplate.Scope scope : PeriodicTemplate.Scope.values()) {
                List<PeriodicBoard.Quest> quests = board.quests(scope);
                // Every scope that is not DAILY is expected to hold 2 quests.
                int slots = scope == PeriodicTemplate.Scope.DAILY ? 3 : 2;
                helper.assertTrue(quests.size() == slots,
                        scope.id() + " board has " + quests.size() + " quests");
                Set<PeriodicTemplate> seen = new HashSet<>();
                int optional = 0;
                for (PeriodicBoard.Quest quest : quests) {
                    helper.assertTrue(quest.template().scope() == scope,
                            quest.template().id() + " drawn for " + scope.id());
                    // add returns false when the template is already in the set, which is how a
                    // repeated draw is caught.
                    helper.assertTrue(seen.add(quest.template()),
                            quest.template().id() + " drawn twice");
                    helper.assertTrue(quest.goal() >= 1 && quest.points() >= 1 && !quest.done(),
                            quest.template().id() + " drawn broken");
                    if (quest.template().optional()) optional++;
                }
                // At most one optional quest per board.
                helper.assertTrue(optional <= 1,
                        scope.id() + " board carries " + optional + " optional quests");
            }

            // Same hunter, same day : the same board.
            List<PeriodicTemplate> first = board.quests(PeriodicTemplate.Scope.DAILY).stream()
                    .map(PeriodicBoard.Quest::template).toList();
            // Asking for the board again the same day must return the stored draw, not a new one.
            List<PeriodicTemplate> again = PeriodicQuests.board(hunter).quests(PeriodicTemplate.Scope.DAILY).stream()
                    .map(PeriodicBoard.Quest::template).toList();
            helper.assertTrue(first.equals(again),
                    "the same day's board was drawn again: " + first + " then " + again);

            // A forced reset re-draws both scopes in full.
            PeriodicQuests.forceReset(hunter, null);
            helper.assertTrue(PeriodicQuests.board(hunter).quests(PeriodicTemplate.Scope.DAILY).size() == 3
                    && PeriodicQuests.board(hunter).quests(PeriodicTemplate.Scope.WEEKLY).size() == 2,
                    "a forced reset left an incomplete board");
        }, hunter);
    }

    // ---- the kill hook --------------------------------------------------

    /**
     * A kill only counts when its rank satisfies the quest. The kill that
     * finishes the quest pays once, in Gate Essence and in points, and
     * signals.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void killQuestPaysOnceAndSignals(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            listen();
            // A known slot-0 quest : hunt rank C-or-above creatures.
            lay(hunter,
                    List.of(PeriodicTemplate.HUNT_RANK, PeriodicTemplate.CLEAR_DUNGEONS, PeriodicTemplate.SLAY_BOSS),
                    List.of(PeriodicTemplate.W_BOSSES, PeriodicTemplate.W_CLEAR_DUNGEONS));
            PeriodicBoard board = PeriodicBoard.of(hunter);
            List<PeriodicBoard.Quest> daily = board.quests(PeriodicTemplate.Scope.DAILY);
            // Slot 0 is rolled again with rank C's numeric value, so the rank limit of the quest
            // is known. The edited list is then put back.
            daily.set(0, PeriodicTemplate.HUNT_RANK.roll(DungeonRank.C.numeric(), 0));
            board.put(PeriodicTemplate.Scope.DAILY, daily);
            PeriodicBoard.Quest quest = board.quests(PeriodicTemplate.Scope.DAILY).get(0);

            // An E kill does NOT count.
            PeriodicQuests.creditKill(hunter, DungeonRank.E, MobTier.NORMAL);
            helper.assertTrue(PeriodicBoard.of(hunter).quests(PeriodicTemplate.Scope.DAILY).get(0).progress() == 0,
                    "an E creature counted towards a rank C quest");

            // Rank C and above all count, normal or elite.
            int pointsBefore = StoryHandler.points(hunter);
            // The loop gives goal - 1 kills, and the rank B elite below is the last one. With a
            // goal of 5 that is four C kills, then the elite. With a goal of 1 the loop gives none
            // and the elite alone finishes the quest.
            for (int i = 1; i < quest.goal(); i++) {
                PeriodicQuests.creditKill(hunter, DungeonRank.C, MobTier.NORMAL);
            }
            helper.assertTrue(!PeriodicBoard.of(hunter).quests(PeriodicTemplate.Scope.DAILY).get(0).done(),
                    "the quest finished a kill early");
            PeriodicQuests.creditKill(hunter, DungeonRank.B, MobTier.ELITE);
            PeriodicBoard.Quest finished = PeriodicBoard.of(hunter).quests(PeriodicTemplate.Scope.DAILY).get(0);
            helper.assertTrue(finished.done(), "the last kill did not finish the quest");

            // The payout : in Gate Essence and in points of Story.
            helper.assertTrue(StoryHandler.points(hunter) == pointsBefore + quest.points(),
                    "the quest paid " + (StoryHandler.points(hunter) - pointsBefore) + " points, not " + quest.points());
            // Only a lower bound on Gate Essence is checked.
            helper.assertTrue(hunter.getInventory().countItem(ModItems.GATE_ESSENCE.get()) >= quest.essence(),
                    "the quest paid no Gate Essence");

            // The finished quest is signalled.
            helper.assertTrue(heard(hunter, "periodic_quest_done", "daily:hunt_rank"),
                    "no PERIODIC_QUEST_DONE daily:hunt_rank");

            // Paid once : a finished quest takes nothing more.
            pointsBefore = StoryHandler.points(hunter);
            // A kill that still satisfies the rank must add nothing once the quest is done.
            PeriodicQuests.creditKill(hunter, DungeonRank.C, MobTier.NORMAL);
            helper.assertTrue(StoryHandler.points(hunter) == pointsBefore,
                    "a finished quest paid again");
        }, hunter);
    }

    // ---- the daily bonus ------------------------------------------------

    /**
     * All three dailies in, and the bonus of the three pays ON TOP ; paid
     * once. Weeklies are untouched here : the scopes do not mix.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void allDailiesPayTheBonusOnce(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            lay(hunter,
                    List.of(PeriodicTemplate.HUNT_ELITE, PeriodicTemplate.CLEAR_DUNGEONS, PeriodicTemplate.BOSS_SOLO),
                    List.of(PeriodicTemplate.W_BOSSES, PeriodicTemplate.W_ELITES));
            List<PeriodicBoard.Quest> quests = PeriodicBoard.of(hunter).quests(PeriodicTemplate.Scope.DAILY);
            // The sum is taken before completion, from the laid quests.
            int questPoints = quests.stream().mapToInt(PeriodicBoard.Quest::points).sum();
            int before = StoryHandler.points(hunter);

            // complete takes 1-based slots, while the board list is 0-based. Slot 1 is get(0).
            for (int slot = 1; slot <= 3; slot++) {
                helper.assertTrue(PeriodicQuests.complete(hunter, slot), "slot " + slot + " did not complete");
            }

            // The three complete the scope : quests + the bonus, not a point more.
            helper.assertTrue(PeriodicBoard.of(hunter).bonusPaid(PeriodicTemplate.Scope.DAILY),
                    "the daily bonus was not marked paid");
            // The bonus is computed from the same laid quests list, so the total is quest points
            // plus exactly one bonus.
            int expected = before + questPoints + PeriodicQuests.dailyBonus(quests);
            helper.assertTrue(StoryHandler.points(hunter) == expected,
                    "three dailies and the bonus paid " + (StoryHandler.points(hunter) - before)
                            + ", expected " + (expected - before));

            // Once : another claim of a finished slot pays nothing.
            helper.assertTrue(!PeriodicQuests.complete(hunter, 1),
                    "a finished slot completed again");
            // No weekly quest was completed, so the weekly bonus must stay unpaid.
            helper.assertTrue(!PeriodicBoard.of(hunter).bonusPaid(PeriodicTemplate.Scope.WEEKLY),
                    "the weekly bonus paid with nothing done");
        }, hunter);
    }

    // ---- the reroll -----------------------------------------------------

    /** One free reroll a day. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void oneFreeRerollADay(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            lay(hunter,
                    List.of(PeriodicTemplate.HUNT_RANK, PeriodicTemplate.CLEAR_DUNGEONS, PeriodicTemplate.SLAY_BOSS),
                    List.of(PeriodicTemplate.W_BOSSES, PeriodicTemplate.W_ELITES));

            helper.assertTrue(PeriodicQuests.reroll(hunter, 1) == PeriodicQuests.Reroll.REROLLED,
                    "the free reroll was refused");
            // After slot 1 is rerolled, get(0) holds the new draw. It must differ from all three
            // laid dailies and still be a daily.
            PeriodicTemplate drawn = PeriodicBoard.of(hunter).quests(PeriodicTemplate.Scope.DAILY).get(0).template();
            helper.assertTrue(drawn != PeriodicTemplate.HUNT_RANK && drawn != PeriodicTemplate.CLEAR_DUNGEONS
                    && drawn != PeriodicTemplate.SLAY_BOSS && drawn.scope() == PeriodicTemplate.Scope.DAILY,
                    "the reroll drew " + drawn.id());

            // One only, and a slot that is not there is refused.
            helper.assertTrue(PeriodicQuests.reroll(hunter, 2) == PeriodicQuests.Reroll.USED,
                    "a second reroll the same day was allowed");
            // The free reroll is already spent, so for slot 9 either NO_SLOT or USED is accepted.
            // Any other answer fails.
            helper.assertTrue(PeriodicQuests.reroll(hunter, 9) == PeriodicQuests.Reroll.NO_SLOT
                    || PeriodicQuests.reroll(hunter, 9) == PeriodicQuests.Reroll.USED,
                    "slot 9 was accepted");
        }, hunter);
    }

    // ---- the Codex pages ------------------------------------------------

    /**
     * A first clear pays the page, exactly once, and says so ; the page
     * signal carries the dungeon id. Driven through the code paths the
     * hooks run, not by walking a dungeon.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void codexPagePaysOnceAndBackPaysInOneLine(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            listen();
            // Quests are not the subject : lay known ones so the board is settled.
            lay(hunter,
                    List.of(PeriodicTemplate.HUNT_RANK, PeriodicTemplate.CLEAR_DUNGEONS, PeriodicTemplate.SLAY_BOSS),
                    List.of(PeriodicTemplate.W_BOSSES, PeriodicTemplate.W_ELITES));

            List<DungeonEntry> all = ContentIndex.dungeonList();
            // Three dungeons are needed: the first for the first clear, and the next two for back
            // pay.
            helper.assertTrue(all.size() >= 3, "fewer than three dungeons in the index");
            DungeonEntry dungeon = all.get(0);

            // The first clear.
            DungeonCodex.recordClear(hunter, dungeon.id());
            // Points are read after the clear is recorded, so only the page payout is measured.
            int before = StoryHandler.points(hunter);
            helper.assertTrue(CodexRewards.pageCompleted(hunter, dungeon.rank(), dungeon.id()),
                    "a first page was not paid");
            helper.assertTrue(StoryHandler.points(hunter) == before + CodexRewards.pointsFor(dungeon.rank()),
                    "the page paid " + (StoryHandler.points(hunter) - before) + " points");
            helper.assertTrue(heard(hunter, "codex_page_done", dungeon.id()),
                    "no CODEX_PAGE_DONE for " + dungeon.id());

            // Once : a repeat completion pays nothing.
            helper.assertTrue(!CodexRewards.pageCompleted(hunter, dungeon.rank(), dungeon.id()),
                    "the same page paid twice");

            // Back pay : two more dungeons are cleared but their pages are
            // unpaid. One summary line, and no page signals one by one.
            for (DungeonEntry other : all.subList(1, 3)) {
                GameTestSupport.class.getClass();
                DungeonCodex.recordClear(hunter, other.id());
            }
            // Lines said so far are dropped, so the count below sees only what backPay says.
            GameTestSupport.drainLines(hunter, false); // Drops the lines said so far.
            int paid = CodexRewards.backPay(hunter);
            // The first dungeon's page was already paid, so only the two later clears remain
            // unpaid.
            helper.assertTrue(paid == 2, "back pay did not pay the two unpaid pages");
            List<Component> lines = GameTestSupport.drainLines(hunter, false);
            // A line matching either key counts once.
            long summaries = lines.stream().filter(line ->
                    GameTestSupport.mentions(line, "goals.slrdungeons.codex.backpay")
                            || GameTestSupport.mentions(line, "goals.slrdungeons.codex.backpay_relics")).count();
            // Exactly one summary line must be said, under either key.
            helper.assertTrue(summaries == 1, "back pay said " + summaries + " summary lines");
            helper.assertTrue(lines.stream().noneMatch(line ->
                    GameTestSupport.mentions(line, "goals.slrdungeons.codex.page_done")),
                    "back pay announced a page one by one");
            // Only the first back-paid dungeon is checked for a page signal.
            helper.assertTrue(!heard(hunter, "codex_page_done", all.get(1).id()),
                    "back pay emitted a page signal");

            // Paid once, again : the same pages cannot be paid twice.
            helper.assertTrue(CodexRewards.backPay(hunter) == 0, "back pay paid the same pages again");
        }, hunter);
    }

    /** Ten pages grant codex_scholar, but not codex_master. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void tenPagesMakeAScholar(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            List<DungeonEntry> all = ContentIndex.dungeonList();
            // The assertion message gives the reason for needing 25 dungeons.
            helper.assertTrue(all.size() >= 25,
                    "fewer than 25 dungeons: the milestones cannot be told apart");

            // Ten clears, paid through back pay.
            for (int i = 0; i < 10; i++) {
                DungeonCodex.recordClear(hunter, all.get(i).id());
            }
            // The returned count is not checked here. The titles below must come from this back
            // pay.
            CodexRewards.backPay(hunter);

            helper.assertTrue(HunterTitles.has(hunter, "codex_scholar"),
                    "ten pages did not grant codex_scholar");
            helper.assertTrue(!HunterTitles.has(hunter, "codex_master"),
                    "ten pages granted codex_master");
        }, hunter);
    }
}
