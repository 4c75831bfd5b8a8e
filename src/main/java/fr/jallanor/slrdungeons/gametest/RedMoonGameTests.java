/*
 * Runs game tests of the red moon event on the live server level. Each test saves the game rules,
 * difficulty and, for the idol, the day time it changes, sets them inside a try, and in the
 * finally block ends any moon still up before restoring them. A single quest-signal listener,
 * installed lazily by listen(), appends to the shared static HEARD map, and heard() counts entries
 * there. Nothing ever clears that map, so counts are kept per player UUID for the life of the
 * server. rise() clears any leftover moon before forcing a new one, so each test starts from a
 * fresh rising.
 */
package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.world.event.RedMoon;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the red moon event, run against the real level.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class RedMoonGameTests {

    /**
     * Each test has its own batch name; all three change the same level-wide rules, difficulty and
     * moon state.
     */
    private static final String PAID_BATCH = "slrdungeons_redmoon";
    private static final String STOPPED_BATCH = "slrdungeons_redmoon_stop";
    private static final String IDOL_BATCH = "slrdungeons_redmoon_idol";

    /**
     * Flips once from false to true, so at most one listener is ever registered, however many
     * tests call listen().
     */
    private static final AtomicBoolean LISTENING = new AtomicBoolean();
    /**
     * Maps each player's UUID to the signal names heard for them, in arrival order; listen()
     * appends to it and heard() reads it.
     */
    private static final Map<UUID, List<String>> HEARD = new ConcurrentHashMap<>();

    private RedMoonGameTests() {}

    /**
     * Records, per hunter, the quest signals about the red moon: those whose
     * subject is red_moon and the red_moon_survived signal.
     *
     * <p>Registered once and never taken off.
     */
    private static void listen() {
        // Only the caller that wins the compare-and-set registers the listener, and later calls do
        // nothing; the idol test never calls this.
        if (LISTENING.compareAndSet(false, true)) {
            QuestSignals.listen((player, signal, target, value) -> {
                // Keeps red_moon_survived whatever its target, plus any signal whose target is
                // red_moon; for example, event_witnessed with target red_moon is kept, while the
                // same signal aimed at another target is dropped.
                if ("red_moon_survived".equals(signal) || "red_moon".equals(target)) {
                    // Only the signal name is stored, not its target or value, so heard() counts
                    // by name alone.
                    HEARD.computeIfAbsent(player.getUUID(), id -> new CopyOnWriteArrayList<>()).add(signal);
                }
            });
        }
    }

    /** How many times the given signal was recorded for this hunter. */
    private static long heard(ServerPlayer player, String signal) {
        // A hunter with no entry counts as an empty list and yields 0; otherwise it counts exact
        // name matches, so [event_witnessed, event_won, red_moon_survived] gives 1 for
        // "event_won".
        return HEARD.getOrDefault(player.getUUID(), List.of()).stream()
                .filter(signal::equals).count();
    }

    /**
     * A zombie tagged as a red moon creature of the given night, placed at the
     * given position relative to the test structure.
     */
    private static Zombie creatureOf(GameTestHelper helper, long night, BlockPos relative) {
        // create may return null; that is turned into a test failure rather than a null creature.
        Zombie creature = EntityType.ZOMBIE.create(helper.getLevel());
        if (creature == null) {
            throw GameTestSupport.failure("no zombie to stand in for a creature");
        }
        // Converts a block position relative to the test structure into absolute coordinates at
        // the block's bottom centre, so (2, 1, 2) lands at x+0.5 and z+0.5 from that block's
        // corner.
        Vec3 at = helper.absoluteVec(Vec3.atBottomCenterOf(relative));
        creature.moveTo(at.x, at.y, at.z, 0.0F, 0.0F);
        // The tag and the stored night number are the markers the tests below rely on for the
        // level to accept or refuse the creature; it is not added to the level here.
        creature.addTag("slrdungeons_red_moon");
        creature.getPersistentData().putLong("slrdungeons_red_moon_night", night);
        return creature;
    }

    /** Raise the moon now, clearing whatever the last test left up. */
    private static void rise(GameTestHelper helper, ServerLevel level) {
        // Ending with false stops any leftover moon without a dawn payout, as the stopped-moon
        // test shows; forceStart reports its outcome as a message, checked by translation key.
        RedMoon.finish(level, false);
        Component raised = RedMoon.forceStart(level);
        if (!GameTestSupport.mentions(raised, "message.slrdungeons.dev.red_moon.started")) {
            throw GameTestSupport.failure("the red moon did not rise: " + raised.getString());
        }
    }

    /**
     * The moon rises once, refuses beds, lets in only creatures of its own
     * night, and at dawn pays only the hunter who fought and held.
     */
    @GameTest(template = "gametest/platform", batch = PAID_BATCH)
    public static void aRedMoonPaysWhoFoughtAndHeldAndNobodyElse(GameTestHelper helper) {
        // Installed before the moon rises so the witness signals are recorded.
        listen();

        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();

        // Three hunters at separate spots play three roles: held fights and survives, fell fights
        // then dies, hid never fights.
        ServerPlayer held = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        ServerPlayer fell = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT.east(2));
        ServerPlayer hid = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT.south(2));

        GameRules.BooleanValue rule = level.getGameRules().getRule(SlrGameRules.RED_MOON);
        GameRules.BooleanValue auto = level.getGameRules().getRule(SlrGameRules.AUTO_EVENTS);
        GameRules.BooleanValue board = level.getGameRules().getRule(SlrGameRules.PERIODIC_QUESTS);
        // Saved values are written back in the finally block, even if an assertion fails.
        boolean ruleWas = rule.get();
        boolean autoWas = auto.get();
        boolean boardWas = board.get();
        Difficulty difficultyWas = level.getDifficulty();

        GameTestSupport.finish(helper, () -> {
            try {
                // Both switches must be on and difficulty above peaceful for forceStart to succeed
                // (see the stopped-moon test); the periodic quest board is turned off.
                rule.set(true, server);
                auto.set(true, server);
                board.set(false, server);
                server.setDifficulty(Difficulty.NORMAL, true);

                // Points are compared as differences from these baselines, because hunters may
                // already hold points.
                int heldBefore = StoryHandler.points(held);
                int fellBefore = StoryHandler.points(fell);
                int hidBefore = StoryHandler.points(hid);

                rise(helper, level);
                helper.assertTrue(RedMoon.active(level), "no red moon up after it rose");

                // A second start while one is up is refused.
                helper.assertTrue(GameTestSupport.mentions(RedMoon.forceStart(level),
                        "message.slrdungeons.dev.red_moon.running"),
                        "a second red moon rose over the first");

                // Every hunter present is told once that he witnessed it.
                for (ServerPlayer subject : List.of(held, fell, hid)) {
                    // Exactly one event_witnessed per hunter: the rise must signal each present
                    // hunter once, not once per check.
                    helper.assertValueEqual(heard(subject, "event_witnessed"), 1L,
                            "witness signals for a hunter under the red moon");
                }

                // Beds are refused under the red moon.
                CanPlayerSleepEvent bed = new CanPlayerSleepEvent(held, held.blockPosition(), null);
                // The sleep event's problem is set by onSleep; OTHER_PROBLEM is what marks the bed
                // refused.
                RedMoon.onSleep(bed);
                helper.assertValueEqual(bed.getProblem(), Player.BedSleepingProblem.OTHER_PROBLEM,
                        "what a bed says under a red moon");

                // Only creatures of the current night may join the level.
                long night = RedMoon.night(level);

                // A creature marked with the previous night (night - 1) must be rejected by
                // addFreshEntity.
                Zombie stray = creatureOf(helper, night - 1L, new BlockPos(2, 1, 2));
                helper.assertFalse(level.addFreshEntity(stray),
                        "a creature of another night was let into this one");

                Zombie tonight = creatureOf(helper, night, new BlockPos(3, 1, 2));
                helper.assertTrue(level.addFreshEntity(tonight),
                        "a creature of tonight was refused");

                // Kills are credited to the hunter who dealt the blow.
                RedMoon.onDeath(new LivingDeathEvent(creatureOf(helper, night, new BlockPos(2, 1, 3)),
                        held.damageSources().playerAttack(held)));
                // Two kills by held and one by fell; these creatures are never added to the level,
                // and onDeath only needs the death event and its attacking player.
                RedMoon.onDeath(new LivingDeathEvent(creatureOf(helper, night, new BlockPos(2, 1, 3)),
                        held.damageSources().playerAttack(held)));
                // The hunter who will fall fights too.
                RedMoon.onDeath(new LivingDeathEvent(creatureOf(helper, night, new BlockPos(2, 1, 3)),
                        fell.damageSources().playerAttack(fell)));

                helper.assertValueEqual(RedMoon.kills(held), 2, "kills counted for the hunter who fought");

                // This hunter dies and so does not hold until dawn.
                RedMoon.onDeath(new LivingDeathEvent(fell, fell.damageSources().generic()));

                // Dawn.
                helper.assertTrue(GameTestSupport.mentions(RedMoon.finish(level, true),
                        "message.slrdungeons.dev.red_moon.dawn"), "dawn did not come");
                // finish(level, true) is the dawn path: it must end the moon and remove creatures
                // of that night.
                helper.assertFalse(RedMoon.active(level), "the red moon outlived its dawn");
                helper.assertTrue(tonight.isRemoved(), "a creature of the red moon outlived its dawn");

                // Falls back to rank E when no hunter rank is available. The expected payout uses
                // the same points formula with 2 kills, so the test checks that the kill count is
                // passed through, not a fixed sum.
                DungeonRank rank = SoloCraftCompat.getHunterRank(held).orElse(DungeonRank.E);
                helper.assertValueEqual(StoryHandler.points(held) - heldBefore,
                        RedMoon.points(rank, 2), "points for fighting and holding until dawn");
                // One survival and one win signal each, only for the hunter who fought and was
                // alive at dawn.
                helper.assertValueEqual(heard(held, "red_moon_survived"), 1L, "survivals said for who held");
                helper.assertValueEqual(heard(held, "event_won"), 1L, "wins said for who held");

                // fell scored a kill but died before dawn, so earns nothing and hears no survival.
                helper.assertValueEqual(StoryHandler.points(fell) - fellBefore, 0, "points for falling");
                helper.assertValueEqual(heard(fell, "red_moon_survived"), 0L, "survivals said for who fell");
                // A hunter who never fought earns nothing.
                helper.assertValueEqual(StoryHandler.points(hid) - hidBefore, 0, "points for never fighting");
                // hid witnessed the moon but made no kill, which alone is enough for no payout.
                helper.assertValueEqual(heard(hid, "red_moon_survived"), 0L, "survivals said for who hid");

                // Once the moon has set, beds are allowed again.
                CanPlayerSleepEvent morning = new CanPlayerSleepEvent(held, held.blockPosition(), null);
                RedMoon.onSleep(morning);
                // A null problem means onSleep left the bed allowed.
                helper.assertTrue(morning.getProblem() == null,
                        "a bed still refused once the red moon has set: " + String.valueOf(morning.getProblem()));
            } finally {
                // Ending without payout first means a failed assertion cannot leave a moon up for
                // later tests.
                RedMoon.finish(level, false);
                rule.set(ruleWas, server);
                auto.set(autoWas, server);
                board.set(boardWas, server);
                server.setDifficulty(difficultyWas, true);
            }
        }, held, fell, hid);
    }

    /**
     * A stopped red moon pays nobody, and it does not rise at peaceful or with
     * either game rule off.
     */
    @GameTest(template = "gametest/platform", batch = STOPPED_BATCH)
    public static void aStoppedRedMoonPaysNobodyAndTheSwitchesHoldIt(GameTestHelper helper) {
        // Registers the listener if no earlier test did.
        listen();

        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);

        GameRules.BooleanValue rule = level.getGameRules().getRule(SlrGameRules.RED_MOON);
        GameRules.BooleanValue auto = level.getGameRules().getRule(SlrGameRules.AUTO_EVENTS);
        boolean ruleWas = rule.get();
        boolean autoWas = auto.get();
        Difficulty difficultyWas = level.getDifficulty();

        GameTestSupport.finish(helper, () -> {
            try {
                rule.set(true, server);
                auto.set(true, server);
                // At peaceful, forceStart refuses with the peaceful message; difficulty is raised
                // to normal right after so rise() can succeed.
                server.setDifficulty(Difficulty.PEACEFUL, true);
                helper.assertTrue(GameTestSupport.mentions(RedMoon.forceStart(level),
                        "message.slrdungeons.dev.red_moon.peaceful"), "a red moon rose at peaceful");
                server.setDifficulty(Difficulty.NORMAL, true);

                int before = StoryHandler.points(hunter);
                rise(helper, level);
                // A kill is credited before stopping, so a zero payout below shows that stopping,
                // not a lack of kills, withholds it.
                RedMoon.onDeath(new LivingDeathEvent(creatureOf(helper, RedMoon.night(level), new BlockPos(2, 1, 2)),
                        hunter.damageSources().playerAttack(hunter)));

                // finish with false is the stop path and answers with the stopped message.
                helper.assertTrue(GameTestSupport.mentions(RedMoon.finish(level, false),
                        "message.slrdungeons.dev.red_moon.stopped"), "the red moon did not stop");
                helper.assertFalse(RedMoon.active(level), "the red moon outlived its stop");

                // Stopping pays no points and says no survival.
                helper.assertValueEqual(StoryHandler.points(hunter) - before, 0, "points for a stopped red moon");
                // The survival signal is counted only for this hunter's UUID.
                helper.assertValueEqual(heard(hunter, "red_moon_survived"), 0L, "survivals said for a stopped red moon");

                // A dawn with nothing up answers with the none message.
                helper.assertTrue(GameTestSupport.mentions(RedMoon.finish(level, true),
                        "message.slrdungeons.dev.red_moon.none"), "a dawn with no red moon up did something");

                // Either game rule off keeps the moon from rising.
                rule.set(false, server);
                // With the red moon rule off, forceStart answers with the off message.
                helper.assertTrue(GameTestSupport.mentions(RedMoon.forceStart(level),
                        "message.slrdungeons.dev.red_moon.off"), "a red moon rose with slrRedMoon off");

                rule.set(true, server);
                // With only the auto events rule off, forceStart gives the same off message.
                auto.set(false, server);
                helper.assertTrue(GameTestSupport.mentions(RedMoon.forceStart(level),
                        "message.slrdungeons.dev.red_moon.off"), "a red moon rose with slrAutoEvents off");
                // Neither refused start may leave a moon up.
                helper.assertFalse(RedMoon.active(level), "a switched-off red moon is up");
            } finally {
                RedMoon.finish(level, false);
                rule.set(ruleWas, server);
                auto.set(autoWas, server);
                server.setDifficulty(difficultyWas, true);
            }
        }, hunter);
    }

    /**
     * The idol raises the moon only in a young night, and is spent only when
     * it does.
     */
    @GameTest(template = "gametest/platform", batch = IDOL_BATCH)
    public static void theIdolIsAnsweredOnlyInAYoungNightAndSpentOnlyThen(GameTestHelper helper) {
        // No signals are checked here, so the listener is not installed.
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);

        GameRules.BooleanValue rule = level.getGameRules().getRule(SlrGameRules.RED_MOON);
        GameRules.BooleanValue auto = level.getGameRules().getRule(SlrGameRules.AUTO_EVENTS);
        boolean ruleWas = rule.get();
        boolean autoWas = auto.get();
        Difficulty difficultyWas = level.getDifficulty();
        // Saved so the finally block can restore the clock after the test moves it.
        long timeWas = level.getDayTime();
        // Start of the current day, so the times set below stay within it.
        long day = timeWas - Math.floorMod(timeWas, 24000L);

        GameTestSupport.finish(helper, () -> {
            try {
                rule.set(true, server);
                auto.set(true, server);
                server.setDifficulty(Difficulty.NORMAL, true);
                // Clears any moon left up so the first idol use starts with none active.
                RedMoon.finish(level, false);

                // Two idols, so a spent one shows as the count dropping from 2 to 1.
                ItemStack idols = new ItemStack(ModItems.RED_MOON_IDOL.get(), 2);
                hunter.setItemInHand(InteractionHand.MAIN_HAND, idols);

                // 6000 ticks into the day is noon: the idol fails and the stack stays at 2.
                level.setDayTime(day + 6000L);
                InteractionResultHolder<ItemStack> noon = idols.getItem().use(level, hunter, InteractionHand.MAIN_HAND);
                helper.assertValueEqual(noon.getResult(), InteractionResult.FAIL, "an idol raised at noon");
                helper.assertValueEqual(hunter.getMainHandItem().getCount(), 2, "idols left after noon");
                helper.assertFalse(RedMoon.active(level), "a red moon rose at noon");

                // 14000 ticks is early night: the idol answers with CONSUME, raises the moon and
                // drops the held stack to 1.
                level.setDayTime(day + 14000L);
                InteractionResultHolder<ItemStack> night = idols.getItem().use(level, hunter, InteractionHand.MAIN_HAND);
                helper.assertValueEqual(night.getResult(), InteractionResult.CONSUME, "an idol raised in a young night");
                helper.assertValueEqual(hunter.getMainHandItem().getCount(), 1, "idols left after the moon answered");
                helper.assertTrue(RedMoon.active(level), "no red moon after the idol was answered");

                // Under a red moon an idol is refused and not spent.
                InteractionResultHolder<ItemStack> again = idols.getItem().use(level, hunter, InteractionHand.MAIN_HAND);
                // With a moon already up, the idol fails and the count stays at 1.
                helper.assertValueEqual(again.getResult(), InteractionResult.FAIL, "an idol raised under a red moon");
                helper.assertValueEqual(hunter.getMainHandItem().getCount(), 1, "idols left under a red moon");
            } finally {
                RedMoon.finish(level, false);
                // Restores the saved time after ending the moon, then the rules and difficulty.
                level.setDayTime(timeWas);
                rule.set(ruleWas, server);
                auto.set(autoWas, server);
                server.setDifficulty(difficultyWas, true);
            }
        }, hunter);
    }
}
