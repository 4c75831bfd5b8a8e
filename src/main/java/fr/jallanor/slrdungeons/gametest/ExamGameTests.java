/*
 * Game tests for the licence exam and the boss rush: which licence comes next, which dungeon and
 * boss each rank's exam uses, the level a gate asks for, wave sizes and cooldowns, rush lineups
 * and rewards, boss levels, and the per-rank board of fastest clears. Every assertion goes through
 * check, which throws a GameTestSupport failure, so a test stops at its first broken rule and
 * reaches helper.succeed only when every check held. Some tests read live content from
 * ContentIndex and CreatureRegistry, so a content change can break them. The last two, batched as
 * slrdungeons_players, set a mock hunter's SoloCraft variables and check how raising a licence and
 * refusing an exam read and write them.
 */
package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.dungeon.GateOffer;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.exam.ArenaSupport;
import fr.jallanor.slrdungeons.exam.BossRush;
import fr.jallanor.slrdungeons.exam.BossRushRecords;
import fr.jallanor.slrdungeons.exam.LicenceExam;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.solocraft.network.SololevelingModVariables;

/**
 * The licence exam and the boss rush against the real registries and real
 * players.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class ExamGameTests {

    /**
     * Holder of static test methods only, so it is never instantiated.
     */
    private ExamGameTests() {
    }

    /**
     * Turns a false condition into a thrown failure carrying the message; throwing rather than
     * returning is what ends the test at the first broken rule.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw GameTestSupport.failure(message);
        }
    }

    // ----- Pure rules ----------------------------------------------------

    @GameTest(template = "gametest/platform")
    public static void examLeadsOneLetterUpToS(GameTestHelper helper) {
        // Numeric 0 is the unranked hunter, who gets no exam at all.
        check(LicenceExam.nextLicence(0).isEmpty(), "an unranked hunter was offered an exam");
        // Walks every licence from E up to the one just below S; each must lead to exactly the
        // next numeric rank, e.g. E leads to D.
        for (int licence = DungeonRank.E.numeric(); licence < DungeonRank.S.numeric(); licence++) {
            Optional<DungeonRank> next = LicenceExam.nextLicence(licence);
            check(next.isPresent() && next.get().numeric() == licence + 1,
                    "licence " + licence + " leads to " + next.map(DungeonRank::id).orElse("nothing"));
        }
        // S is the ceiling of the climb.
        check(LicenceExam.nextLicence(DungeonRank.S.numeric()).isEmpty(),
                "an S licence was offered an exam");
        // GOD lies above S, so this covers a rank past the ceiling as well as S itself.
        check(LicenceExam.nextLicence(DungeonRank.GOD.numeric()).isEmpty(),
                "a rank above S was offered an exam");
        helper.succeed();
    }

    /**
     * Runs over real content, so it fails when a rank from D to S loses the dungeon, boss or
     * ordinary creatures its exam draws on.
     */
    @GameTest(template = "gametest/platform")
    public static void everyExamRankHasAnExaminerAndWaves(GameTestHelper helper) {
        List<DungeonEntry> entries = ContentIndex.dungeonList();
        // D..S: each rank's first trial opens at that rank's lowest level.
        for (int n = DungeonRank.D.numeric(); n <= DungeonRank.S.numeric(); n++) {
            // The loop starts at D because an E licence leads to a D exam, so D is the lowest rank
            // an exam is held for.
            DungeonRank rank = DungeonRank.fromNumeric(n);
            DungeonEntry first = ArenaSupport.firstDungeon(entries, rank);
            check(first != null, "rank " + rank.id() + " has no first dungeon for its exam");
            check(!first.redGate(),
                    "rank " + rank.id() + "'s exam draws on a Red Gate exclusive, " + first.id());
            // The smallest minLevel among this rank's non-Red-Gate entries that name a non-blank
            // boss; -1 stands for no such entry.
            int lowest = entries.stream()
                    .filter(entry -> entry.rank() == rank && !entry.redGate()
                            && entry.bossId() != null && !entry.bossId().isBlank())
                    .mapToInt(DungeonEntry::minLevel)
                    .min().orElse(-1);
            // firstDungeon must pick exactly that lowest-opening entry, so the exam starts at the
            // bottom of the rank.
            check(first.minLevel() == lowest, rank.id() + "'s first dungeon " + first.id()
                    + " opens at " + first.minLevel() + ", the lowest is " + lowest);

            // The examiner is the first dungeon's boss and must be registered with the BOSS tier.
            Optional<CreatureDefinition> examiner = CreatureRegistry.find(first.bossId());
            check(examiner.isPresent() && examiner.get().tier() == MobTier.BOSS,
                    rank.id() + "'s examiner " + first.bossId() + " is not a registered boss");

            // True once any creature listed by a non-Red-Gate entry of this rank is registered as
            // NORMAL; the waves need at least one such creature.
            boolean normals = entries.stream()
                    .filter(entry -> entry.rank() == rank && !entry.redGate())
                    .flatMap(entry -> entry.creatureIds().stream())
                    .anyMatch(id -> CreatureRegistry.find(id)
                            .filter(def -> def.tier() == MobTier.NORMAL).isPresent());
            check(normals, "rank " + rank.id() + " has no ordinary creature for the exam's waves");
        }
        helper.succeed();
    }

    /**
     * The two checks inside the loop pin requiredLevel as the smallest level the gate accepts:
     * that level passes and the level below it fails.
     */
    @GameTest(template = "gametest/platform")
    public static void requiredLevelIsTheGateRule(GameTestHelper helper) {
        // The level the exam names must pass the gate's own rule.
        int[] minimums = {3, 25, 100, 300};
        // Integer.MAX_VALUE and -5 push the margin to its overflow and negative edges, next to
        // ordinary margins.
        int[] margins = {0, 15, 40, 1000, Integer.MAX_VALUE, -5};
        for (int minimum : minimums) {
            for (int margin : margins) {
                int required = ArenaSupport.requiredLevel(minimum, margin);
                // The exam's named level is judged by GateOffer's own rule, so the two stay in
                // step.
                check(GateOffer.hasTheLevel(required, minimum, margin),
                        "level " + required + " was named for minimum " + minimum + " margin "
                                + margin + " but refused");
                // One level below fails, unless the requirement is already zero.
                check(required == 0 || !GateOffer.hasTheLevel(required - 1, minimum, margin),
                        "level " + (required - 1) + " already has the level for minimum "
                                + minimum + " margin " + margin);
            }
        }
        helper.succeed();
    }

    /**
     * Wave sizes may hold steady but never shrink, and the elite count may never drop from one
     * wave to the next.
     */
    @GameTest(template = "gametest/platform")
    public static void examWavesGrowAndBringElites(GameTestHelper helper) {
        check(LicenceExam.WAVES == 3, "an exam has " + LicenceExam.WAVES + " waves");
        // Running size and elite count of the previous wave; both start at 0, so wave 1 can only
        // fail on its own later checks.
        int total = 0;
        int elites = 0;
        for (int wave = 1; wave <= LicenceExam.WAVES; wave++) {
            LicenceExam.Wave w = LicenceExam.wave(wave);
            check(w.normals() + w.elites() >= total,
                    "wave " + wave + " is smaller than the one before");
            check(w.elites() >= elites, "wave " + wave + " has fewer elites than the one before");
            total = w.normals() + w.elites();
            elites = w.elites();
        }
        // Wave 1 is all ordinary creatures and wave 2 is the first to bring elites.
        check(LicenceExam.wave(1).elites() == 0 && LicenceExam.wave(2).elites() > 0,
                "elites do not start at wave two");
        // Out-of-range wave numbers are clamped.
        check(LicenceExam.wave(0).equals(LicenceExam.wave(1))
                        && LicenceExam.wave(9).equals(LicenceExam.wave(3)),
                "a wave number out of range was not clamped");
        // 30 minutes × 60 seconds × 20 ticks a second = 36000 ticks; a negative count of minutes
        // gives zero ticks rather than a negative cooldown.
        check(LicenceExam.cooldownTicks(30) == 30L * 20L * 60L && LicenceExam.cooldownTicks(-4) == 0L,
                "the cooldown is not minutes of game time");
        helper.succeed();
    }

    // ----- Boss rush --------------------------------------------------------

    @GameTest(template = "gametest/platform")
    public static void rushLineupsAreEveryBossOfTheRank(GameTestHelper helper) {
        // For each rank, the lineup must be the set of distinct bosses of its non-Red-Gate
        // dungeons, each fought once, in the order the dungeons open.
        List<DungeonEntry> entries = ContentIndex.dungeonList();
        for (DungeonRank rank : DungeonRank.values()) {
            List<DungeonEntry> lineup = BossRush.lineup(entries, rank);
            // Every rank within SoloCraft's range has a rush.
            if (!rank.beyondSoloCraft()) {
                check(!lineup.isEmpty(), "rank " + rank.id() + " has no boss rush");
            }

            Set<String> bosses = new HashSet<>();
            // Starting at MIN_VALUE lets the first entry pass the order check whatever its
            // minLevel.
            int previous = Integer.MIN_VALUE;
            for (DungeonEntry entry : lineup) {
                check(entry.rank() == rank && !entry.redGate(),
                        rank.id() + "'s rush includes " + entry.id());
                // Set.add returns false on a repeated id, which flags a boss fought twice.
                check(bosses.add(entry.bossId()),
                        rank.id() + "'s rush fights " + entry.bossId() + " twice");
                // The lineup is in the order the dungeons open, so a climb of
                // one rank meets its bosses in rising order.
                check(entry.minLevel() >= previous,
                        rank.id() + "'s rush is not in the order its dungeons open");
                previous = entry.minLevel();
                check(CreatureRegistry.find(entry.bossId())
                                .filter(def -> def.tier() == MobTier.BOSS).isPresent(),
                        rank.id() + "'s rush boss " + entry.bossId() + " is not a registered boss");
            }

            // Built with the same filter as the exam test's lowest-level search, so equality means
            // no boss is missing and nothing extra is fought.
            Set<String> expected = new HashSet<>();
            entries.stream()
                    .filter(entry -> entry.rank() == rank && !entry.redGate()
                            && entry.bossId() != null && !entry.bossId().isBlank())
                    .forEach(entry -> expected.add(entry.bossId()));
            check(bosses.equals(expected),
                    rank.id() + "'s rush fights " + bosses + " instead of " + expected);
        }
        helper.succeed();
    }

    /**
     * DungeonRank.values() runs in declaration order, and the per-boss pay must rise strictly in
     * points and crystals at each step of that order.
     */
    @GameTest(template = "gametest/platform")
    public static void rushPayScalesWithRank(GameTestHelper helper) {
        BossRush.Reward previous = null;
        for (DungeonRank rank : DungeonRank.values()) {
            // The same 60 is passed for every rank, so only the rank changes the pay.
            BossRush.Reward boss = BossRush.bossReward(rank, 60);
            BossRush.Reward clear = BossRush.clearReward(rank, 60, 6);
            if (previous != null) {
                check(boss.points() > previous.points() && boss.crystals() > previous.crystals(),
                        rank.id() + " pays no more per boss than the rank below");
            }
            // A full clear must pay more than a single boss and give exactly one golden key.
            check(clear.points() > boss.points() && clear.crystals() > boss.crystals()
                            && clear.goldenKeys() == 1,
                    rank.id() + "'s full clear pays no more than one boss");
            // Compares two booleans as 0 or 1: a clear gives awakening stones exactly when the
            // rank is A or above.
            check((clear.awakeningStones() > 0 ? 1 : 0)
                            == (rank.numeric() >= DungeonRank.A.numeric() ? 1 : 0),
                    rank.id() + "'s full clear stone is wrong");
            check(boss.goldenKeys() == 0 && boss.awakeningStones() == 0,
                    rank.id() + " pays a key or stone per boss");
            previous = boss;
        }
        // Bad tuning degrades to nothing, never to a credited loss.
        check(BossRush.bossReward(DungeonRank.S, -10).points() == 0,
                "a negative points rule paid negative points");

        // A boss stands five levels above the runner, lifted to at least the
        // bottom of its own band.
        DungeonEntry band = new DungeonEntry("t", "t", "t", DungeonRank.C, 25, 50,
                List.of("x"), "y");
        // The three expected levels fit the runner's level raised to the band's bottom, then five
        // added: 5 is raised to 25 and gives 30; 40 gives 45; 200 gives 205, with no cap at the
        // band's top.
        check(BossRush.bossLevel(band, 5) == 30, "a boss below its band was not lifted into it");
        check(BossRush.bossLevel(band, 40) == 45, "a boss inside its band did not take the runner's level");
        check(BossRush.bossLevel(band, 200) == 205,
                "a runner past the band met a boss at " + BossRush.bossLevel(band, 200)
                        + " instead of their own level");
        // The share asked scales with the boss's health, never below one point.
        check(BossRush.shareOf(1000.0F) == 5.0F, "a 1000-health boss asks a share of "
                        + BossRush.shareOf(1000.0F));
        // A zero-health boss would ask for nothing, so the floor of one point applies.
        check(BossRush.shareOf(0.0F) == 1.0F, "a share below one point was asked");
        helper.succeed();
    }

    /**
     * record returns the hunter's place on the board counting from 1, or 0 when the clear is not
     * kept.
     */
    @GameTest(template = "gametest/platform")
    public static void rushBoardKeepsEachHuntersBest(GameTestHelper helper) {
        BossRushRecords records = new BossRushRecords();
        UUID ana = id("ana");
        UUID ben = id("ben");
        // Trace: ana at 300 s takes 1st; her 400 s is slower than her best, so 0; ben at 350 s is
        // 2nd; ana at 200 s stays 1st.
        check(records.record(DungeonRank.A, ana, "ana", 300, 1) == 1, "a first clear did not take first place");
        check(records.record(DungeonRank.A, ana, "ana", 400, 1) == 0, "a slower clear displaced a faster one");
        check(records.record(DungeonRank.A, ben, "ben", 350, 2) == 2, "a second hunter did not take second place");
        check(records.record(DungeonRank.A, ana, "ana", 200, 1) == 1, "a faster clear did not move the hunter up");
        // Each hunter keeps a single line, their best time.
        check(records.fastest(DungeonRank.A).size() == 2, "one hunter holds more than one line");

        // The board keeps the ten fastest: an eleventh record drops the slowest.
        for (int i = 0; i < 12; i++) {
            records.record(DungeonRank.A, id("h" + i), "h" + i, 500 + i, 1);
        }
        List<BossRushRecords.Clear> top = records.fastest(DungeonRank.A);
        check(top.size() == 10, "the board holds " + top.size() + " lines");
        for (int i = 1; i < top.size(); i++) {
            check(top.get(i - 1).seconds() <= top.get(i).seconds(), "the board is not fastest first");
        }
        // 9999 s is slower than every kept line on a full board, so it gets no place.
        check(records.record(DungeonRank.A, id("late"), "late", 9999, 1) == 0, "an eleventh place was kept");

        // Ladders are kept per rank.
        check(records.fastest(DungeonRank.B).isEmpty(), "a clear at A was written onto B");
        helper.succeed();
    }

    /**
     * nameUUIDFromBytes makes a name-based UUID that is the same for the same name, so repeated
     * calls for "ana" refer to one hunter; the prefix keeps these ids apart from other name-based
     * ones.
     */
    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("slrdungeons-exam-test:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ----- Items, titles, players ----------------------------------------

    @GameTest(template = "gametest/platform")
    public static void healingItemsAreRecognised(GameTestHelper helper) {
        // Food, golden apples and all three kinds of potion count as healing.
        for (ItemStack healing : List.of(
                new ItemStack(Items.BREAD),
                new ItemStack(Items.GOLDEN_APPLE),
                new ItemStack(Items.POTION),
                new ItemStack(Items.SPLASH_POTION),
                new ItemStack(Items.LINGERING_POTION))) {
            check(ArenaSupport.isHealing(healing), healing.getItem() + " is not counted as healing");
        }
        // A weapon, a throwable and the empty stack do not count as healing.
        for (ItemStack not : List.of(
                new ItemStack(Items.IRON_SWORD),
                new ItemStack(Items.ENDER_PEARL),
                ItemStack.EMPTY)) {
            check(!ArenaSupport.isHealing(not), not.getItem() + " is counted as healing");
        }
        // Items from this mod and from SoloCraft are checked only when registered; a failing check
        // inside ifPresent still throws out of the test.
        BuiltInRegistries.ITEM.getOptional(
                        ResourceLocation.fromNamespaceAndPath("slrdungeons", "healing_draught"))
                .ifPresent(item -> check(ArenaSupport.isHealing(new ItemStack(item)),
                        "the healing draught is not healing"));
        BuiltInRegistries.ITEM.getOptional(
                        ResourceLocation.fromNamespaceAndPath("sololeveling",
                                "small_health_potion"))
                .ifPresent(item -> check(ArenaSupport.isHealing(new ItemStack(item)),
                        "SoloCraft's health potion is not healing"));

        // Title ids follow the rank.
        check(LicenceExam.titleFor(DungeonRank.C).equals("licence_c"),
                "the licence title id is " + LicenceExam.titleFor(DungeonRank.C));
        // Rush title ids join the rank id to bossrush_, as licence titles join it to licence_.
        check(BossRush.titleFor(DungeonRank.NATIONAL).equals("bossrush_national"),
                "the rush title id is " + BossRush.titleFor(DungeonRank.NATIONAL));
        helper.succeed();
    }

    /**
     * The slrdungeons_players batch groups the tests that build a mock hunter.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void passingWritesTheLicenceTheEvaluatorWay(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            // The test writes SoloCraft's player variables directly, then reads them back after
            // each raiseLicence call.
            SololevelingModVariables.PlayerVariables vars = GameTestSupport.soloCraft(hunter);
            // A C hunter who has outgrown it: the upgrade leaves the EARNED rank
            // untouched (it may already be above B) and only the licence moves.
            vars.ranking = "C";
            // The earned rank (5.0) sits above the C licence (3.0), which is the case where only
            // the licence may move.
            vars.HunterRank = 5.0;
            vars.prevRank = 3.0;
            vars.Level = 60.0;
            vars.prevLevel = 52.0;

            // Numbers read back here: C is 3, B is 4 and S is 6.
            check(SoloCraftCompat.getHunterRankNumber(hunter) == 3, "the C licence did not read as 3");
            check(SoloCraftCompat.raiseLicence(hunter, DungeonRank.B), "raising C to B reported no change");
            check("B".equals(vars.ranking), "the licence reads " + vars.ranking + " after raising to B");
            check(SoloCraftCompat.getHunterRankNumber(hunter) == 4, "the B licence did not read as 4");
            check(vars.HunterRank == 5.0, "the earned rank was changed to " + vars.HunterRank);
            // After raising to B, prevRank holds the new licence number and prevLevel is copied
            // from Level (60.0).
            check(vars.prevRank == 4.0, "prevRank is " + vars.prevRank + " rather than 4");
            check(vars.prevLevel == 60.0, "prevLevel is " + vars.prevLevel + " rather than the level");

            // Raising to a rank below the current B licence returns false and leaves the licence
            // as it was.
            check(!SoloCraftCompat.raiseLicence(hunter, DungeonRank.C),
                    "a lower rank reported a change");
            check("B".equals(vars.ranking), "a lower rank moved the licence to " + vars.ranking);

            // The reward reports the change, not the target, and a rank above S
            // writes an S licence.
            check(SoloCraftCompat.raiseLicence(hunter, DungeonRank.GOD), "raising to God reported no change");
            check("S".equals(vars.ranking) && SoloCraftCompat.getHunterRankNumber(hunter) == 6,
                    "a rank above S wrote " + vars.ranking);
            // At S the earned rank is lifted too.
            check(vars.HunterRank == 6.0, "the earned rank did not rise with an S licence");
        }, hunter);
    }

    /**
     * Each state is set up so that a different refusal applies, and the refusal's message must
     * name that reason.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void examRefusalsNameTheReason(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            SololevelingModVariables.PlayerVariables vars = GameTestSupport.soloCraft(hunter);

            // Each refusal names its own reason.
            vars.Level = 0.0;
            vars.ranking = "Unranked";
            refused(hunter, "message.slrdungeons.exam.cannot.unranked");

            vars.ranking = "S";
            refused(hunter, "message.slrdungeons.exam.cannot.top");

            vars.ranking = "A";
            refused(hunter, "message.slrdungeons.exam.cannot.level");

            // A running cooldown names the wait rather than the level gap, and
            // a refusal starts nothing to tear down afterwards.
            vars.Level = 999.0;
            // 72000 ticks is 60 minutes of game time at 20 ticks a second, so the retry time lies
            // well in the future.
            long now = helper.getLevel().getServer().overworld().getGameTime();
            GameTestSupport.persisted(hunter).putLong("slrdungeons_exam_retry_at", now + 72000L);
            refused(hunter, "message.slrdungeons.exam.cannot.cooldown");
            // Removed so the stored retry time does not outlive this test.
            GameTestSupport.persisted(hunter).remove("slrdungeons_exam_retry_at");
            // A refused start must leave the hunter outside any exam and no exam running.
            check(!LicenceExam.inExam(hunter) && LicenceExam.running() == 0,
                    "a refused exam left one running");
        }, hunter);
    }

    /**
     * Asks for an exam start and requires a refusal whose message mentions the given translation
     * key.
     */
    private static void refused(ServerPlayer hunter, String key) {
        LicenceExam.Outcome outcome = LicenceExam.start(hunter, null);
        check(!outcome.ok(), "an exam started where " + key + " was expected");
        check(GameTestSupport.mentions(outcome.message(), key),
                "the refusal was not " + key);
    }
}
