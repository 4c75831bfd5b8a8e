/*
 * Game tests that drive the emergency quests for a mock hunter and check how each one ends. The
 * first test only reads the rank tables; the other four each spawn a hunter with
 * GameTestSupport.mockHunter and run their body through GameTestSupport.finish with that hunter.
 * Each quest test follows the same order: EmergencyQuests.start opens the quest, beginNow sets it
 * going where the test needs it, and then noteKill with pollNow, expireNow, refuse or a killing
 * blow brings it to an end. Each test then checks active, met and any penalty effects.
 */
package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.status.EmergencyQuests;
import fr.jallanor.slrdungeons.world.event.EventSupport;
import fr.jallanor.slrdungeons.world.event.Invasions;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The emergency quests, end to end: an extermination, a refusal, a survival
 * and a hunt, each opened for a mock hunter and run to its end.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class EmergencyGameTests {

    /**
     * Package-visible batch name shared by the four quest tests, so they all run under one batch
     * instead of the default one.
     */
    static final String EMERGENCY_BATCH = "slrdungeons_emergency";

    private EmergencyGameTests() {
    }

    /** Rank is what sets the numbers: a God-rank trial is not an E-rank one. */
    @GameTest(template = "gametest/platform")
    public static void theNumbersClimbWithTheRank(GameTestHelper helper) {
        // These four lines show the extermination count rising 11, 17, 25 from E through C to S,
        // with God rank also at 25.
        helper.assertValueEqual(EmergencyQuests.needed(DungeonRank.E), 11, "an E-rank extermination");
        helper.assertValueEqual(EmergencyQuests.needed(DungeonRank.C), 17, "a C-rank extermination");
        helper.assertValueEqual(EmergencyQuests.needed(DungeonRank.S), 25, "an S-rank extermination");
        helper.assertValueEqual(EmergencyQuests.needed(DungeonRank.GOD), 25, "a God-rank extermination");
        // Survival and hunt are scored through points with a Kind as well as a rank: 60 for an
        // E-rank survival, 540 for an S-rank hunt.
        helper.assertValueEqual(EmergencyQuests.points(DungeonRank.E, EmergencyQuests.Kind.SURVIVE),
                60, "an E-rank survival");
        helper.assertValueEqual(EmergencyQuests.points(DungeonRank.S, EmergencyQuests.Kind.HUNT),
                540, "an S-rank hunt");
        helper.succeed();
    }

    /**
     * The quest opens, a hunter kills, it ends, and counts toward the report.
     *
     * <p>The count is fed by method call instead of by a dying mob.
     */
    @GameTest(template = "gametest/platform", batch = EMERGENCY_BATCH, timeoutTicks = 200)
    public static void anExterminationIsMetAtItsCount(GameTestHelper helper) {
        ServerPlayer hunter =
                GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
        // A non-null return from start is taken to mean the quest opened; the site is null because
        // an extermination is not tied to a place here.
        helper.assertTrue(
                EmergencyQuests.start(hunter, EmergencyQuests.Kind.EXTERMINATE, null, true) != null,
                "no extermination could be opened");
        EmergencyQuests.beginNow(hunter);

        int needed = EmergencyQuests.needed(DungeonRank.E);
        // For E rank needed is 11, so ten kills are noted and polled; the quest must still be
        // open, which proves it does not close one kill early.
        for (int kill = 0; kill < needed - 1; kill++) {
            EmergencyQuests.noteKill(hunter);
        }
        // The watcher reads the count when it is polled.
        EmergencyQuests.pollNow(hunter);
        helper.assertTrue(EmergencyQuests.active(hunter), "the extermination ended one creature short");

        // The eleventh kill plus a poll reaches the count exactly, so the quest must close and met
        // goes from 0 to 1.
        EmergencyQuests.noteKill(hunter);
        EmergencyQuests.pollNow(hunter);
        helper.assertFalse(EmergencyQuests.active(hunter), "the extermination stayed open at its count");
        helper.assertValueEqual(EmergencyQuests.met(hunter), 1, "quests met");

        // The reward was real: E-rank crystals in the bag or waiting for room,
        // unless the rank pays none.
        ItemStack crystals = EventSupport.crystals(DungeonRank.E, 1);
        // Passes if the rank pays an empty crystal stack, or the crystals reached the bag, or
        // something is waiting in PendingRewards for room.
        helper.assertTrue(crystals.isEmpty()
                        || hunter.getInventory().countItem(crystals.getItem()) > 0
                        || PendingRewards.waiting(hunter) > 0,
                "the extermination paid no crystals");
        }, hunter);
    }

    /** A refusal closes the quest, lays the penalty and counts for nothing. */
    @GameTest(template = "gametest/platform", batch = EMERGENCY_BATCH, timeoutTicks = 200)
    public static void aRefusalCostsThePenalty(GameTestHelper helper) {
        ServerPlayer hunter =
                GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
        helper.assertTrue(
                EmergencyQuests.start(hunter, EmergencyQuests.Kind.EXTERMINATE, null, true) != null,
                "no extermination could be opened");

        // refuse returns whether a quest was there to refuse; afterwards the quest is closed,
        // weakness and slowness are on the hunter, and met stays 0.
        helper.assertTrue(EmergencyQuests.refuse(hunter), "the refusal was not heard");
        helper.assertFalse(EmergencyQuests.active(hunter), "the quest stayed open after a refusal");
        helper.assertTrue(hunter.hasEffect(MobEffects.WEAKNESS)
                        && hunter.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
                "a refusal laid no penalty");
        helper.assertValueEqual(EmergencyQuests.met(hunter), 0, "quests met after a refusal");
        }, hunter);
    }

    /** The clock ran out with the hunter standing: the quest is met. */
    @GameTest(template = "gametest/platform", batch = EMERGENCY_BATCH, timeoutTicks = 200)
    public static void aSurvivalIsMetAtTheClock(GameTestHelper helper) {
        ServerPlayer hunter =
                GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
        helper.assertTrue(
                EmergencyQuests.start(hunter, EmergencyQuests.Kind.SURVIVE, null, true) != null,
                "no survival could be opened");
        EmergencyQuests.beginNow(hunter);
        helper.assertTrue(EmergencyQuests.active(hunter), "the survival ended as it began");

        // expireNow runs the clock out at once. Unlike a refusal, this counts as met and must
        // leave no weakness on the hunter.
        EmergencyQuests.expireNow(hunter);
        helper.assertFalse(EmergencyQuests.active(hunter), "the survival stayed open past its clock");
        helper.assertValueEqual(EmergencyQuests.met(hunter), 1, "quests met");
        helper.assertFalse(hunter.hasEffect(MobEffects.WEAKNESS), "a survival held laid the penalty");
        }, hunter);
    }

    /**
     * The hunt places a glowing, tagged target, and is met once that target
     * falls.
     */
    @GameTest(template = "gametest/platform", batch = EMERGENCY_BATCH, timeoutTicks = 200)
    public static void aHuntIsMetWhenItsTargetFalls(GameTestHelper helper) {
        ServerPlayer hunter =
                GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        ServerLevel level = helper.getLevel();
        // The difficulty is saved outside the test body so the finally block can restore it after
        // the hunt has run at NORMAL.
        Difficulty was = level.getDifficulty();
        GameTestSupport.finish(helper, () -> {
        level.getServer().setDifficulty(Difficulty.NORMAL, true);
        try {
            // The hunt is opened at a fixed spot on the test platform.
            BlockPos site = helper.absolutePos(new BlockPos(3, 2, 3));
            // When the hunt cannot open, the failure message gathers the dungeon Invasions would
            // pick, the site, the block under it and the refusal reason from lastRefusal.
            if (EmergencyQuests.start(hunter, EmergencyQuests.Kind.HUNT, site, true) == null) {
                DungeonEntry dungeon = Invasions.pickDungeon(level, List.of(hunter));
                throw GameTestSupport.failure("no hunt could be opened: dungeon "
                        + (dungeon == null ? "none" : dungeon.id()) + ", site " + site.toShortString()
                        + ", ground " + level.getBlockState(site.below()) + ": "
                        + EmergencyQuests.lastRefusal());
            }
            EmergencyQuests.beginNow(hunter);

            // The target is read back from the quest, so the glow and the slrdungeons_emergency
            // tag are checked on the mob the quest itself tracks.
            Mob target = EmergencyQuests.target(hunter);
            helper.assertTrue(target != null, "the hunt placed no target");
            helper.assertTrue(target.hasEffect(MobEffects.GLOWING), "the target does not glow");
            helper.assertTrue(target.getTags().contains("slrdungeons_emergency"),
                    "the target is not marked as the quest's");

            // A very large player-attack hit, so one blow kills the target whatever its health.
            target.hurt(hunter.damageSources().playerAttack(hunter), 8.5070587E37F);
            helper.assertTrue(target.isDeadOrDying(), "the target stood through the blow at " + target.getHealth());
            // No pollNow is called here: the target's death alone must close the hunt and raise
            // met to 1.
            helper.assertFalse(EmergencyQuests.active(hunter), "the hunt stayed open after its target fell");
            helper.assertValueEqual(EmergencyQuests.met(hunter), 1, "quests met");
        } finally {
            // If an assertion failed with the hunt still open, refusing closes it so no live quest
            // outlasts the test; the difficulty is then put back.
            if (EmergencyQuests.active(hunter)) {
                EmergencyQuests.refuse(hunter);
            }
            level.getServer().setDifficulty(was, true);
        }
        }, hunter);
    }
}
