/*
 * GameTests that run on a shared platform template and check the shrine kinds from several sides.
 * They check that a layout built on the ground is undone block for block, and that a shrine's
 * state moves between DORMANT, AWAKE, TRIAL and SPENT when it is touched, paid, has its guardian
 * killed, loses its trial or is ticked. They also check that difficulty gates a wave, what counts
 * as wild ground, how a biome weighs the kinds, and that every kind has its text keys in both
 * language files. The one shared state is the static HEARD map, filled by a listener that listen()
 * registers once; tests that check signals call listen() before they act. Tests that change the
 * server's difficulty save it first and set it back in their finally.
 */
package fr.jallanor.slrdungeons.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.world.event.CampLayout;
import fr.jallanor.slrdungeons.world.event.EventSupport;
import fr.jallanor.slrdungeons.world.shrine.ShrineKind;
import fr.jallanor.slrdungeons.world.shrine.ShrineLayout;
import fr.jallanor.slrdungeons.world.shrine.Shrines;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The trials and the vestiges, on the shared platform.
 *
 * <p>A shrine is raised beside the hunter, touched at once through
 * {@link Shrines#touchNow}, and removed again by {@link Shrines#crumbleNow},
 * which takes its layout with it. Bare layouts are built by
 * {@link ShrineLayout#build} and brought down by {@link ShrineLayout#undo}.
 * Every test that raises a shrine removes it in its own {@code finally}.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class ShrineGameTests {

    /**
     * Batch name shared by the shrine tests so they run together; the wild-ground test has its own
     * batch, and the biome and text tests use the default batch.
     */
    static final String SHRINES_BATCH = "slrdungeons_shrines";

    /** The plot's own middle, back to its surface. */
    private static final BlockPos MIDDLE = new BlockPos(6, 1, 6);

    /** The signals these tests listen for, keyed by the hunter who heard them. */
    private static final Map<UUID, List<String>> HEARD = new ConcurrentHashMap<>();

    /**
     * Set by the first call to listen(), so QuestSignals.listen is called at most once in the
     * process, however many tests call listen().
     */
    private static final AtomicBoolean LISTENING = new AtomicBoolean();

    /** How far from the centre the wild-ground checks look. */
    private static final int REACH_IN_TEST = 2;

    /**
     * Holds only static test methods and is never instantiated.
     */
    private ShrineGameTests() {}

    /** Registers the signal listener once, recording the signals these tests look for. */
    private static void listen() {
        // compareAndSet lets only the caller that flips false to true register, even if two tests
        // reach this point at the same moment.
        if (LISTENING.compareAndSet(false, true)) {
            // The listener ignores every signal but these four and is never removed, so recordings
            // build up in HEARD across tests; a test reads only the list under its own hunter's
            // UUID.
            QuestSignals.listen((hunter, signal, subject, amount) -> {
                if ("shrine_awakened".equals(signal)
                        || "vestige_awakened".equals(signal)
                        || "place_discovered".equals(signal)
                        || "event_won".equals(signal)) {
                    // computeIfAbsent creates each hunter's list once, and the copy-on-write list
                    // lets heard() be read and printed while the listener adds to it. Each entry
                    // joins signal and subject with a space: signal "shrine_awakened" with subject
                    // 3 is stored as "shrine_awakened 3", the form the contains checks build from
                    // shrine.id.
                    HEARD.computeIfAbsent(hunter.getUUID(), id -> new CopyOnWriteArrayList<>())
                            .add(signal + " " + subject);
                }
            });
        }
    }

    /**
     * getHeightmapPos keeps only x and z of the absolute MIDDLE and replaces y with the
     * MOTION_BLOCKING_NO_LEAVES height of that column, so the centre is the first block above the
     * platform's top surface, whatever y MIDDLE holds.
     */
    private static BlockPos centre(GameTestHelper helper) {
        return helper.getLevel().getHeightmapPos(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, helper.absolutePos(MIDDLE));
    }

    /**
     * Returns an empty list rather than null for a hunter with nothing recorded, so the contains
     * checks fail with a readable message such as "... was said: []".
     */
    private static List<String> heard(ServerPlayer hunter) {
        return HEARD.getOrDefault(hunter.getUUID(), List.of());
    }

    /** A shrine's stone comes down where it went up. */
    @GameTest(template = "gametest/platform", batch = SHRINES_BATCH)
    public static void aShrinesStoneComesDownClean(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos centre = centre(helper);

        // Builds a bare SEALED layout with no shrine record. Each Placed entry holds a position
        // and the state it had before, which is what undo and the check loop below compare
        // against.
        List<CampLayout.Placed> placed = ShrineLayout.build(
                level, centre, ShrineKind.SEALED);
        // Strictly more than 60 here, while the vestige test below accepts exactly its minimum.
        helper.assertTrue(placed.size() > 60,
                "the dais placed only " + placed.size() + " blocks");
        helper.assertTrue(level.getBlockState(centre.above()).is(Blocks.POLISHED_BLACKSTONE_BRICKS),
                "no pedestal over the centre");
        // The block three east, two up and three south of the centre is where this test expects
        // the amethyst on a sealed shrine's post.
        helper.assertTrue(level.getBlockState(centre.offset(3, 2, 3)).is(Blocks.AMETHYST_CLUSTER),
                "a sealed shrine's post has no amethyst on it");
        // The first half is covered by the second, so in effect this only requires the block under
        // the centre to be non-air after the build.
        helper.assertTrue(level.getBlockState(centre.below()).is(Blocks.STONE)
                        || !level.getBlockState(centre.below()).isAir(),
                "the floor under the dais was taken");

        // undo must report every entry as put back, and the loop then checks each position against
        // its recorded before() state, so a count that matches while a block is wrong still fails.
        int restored = ShrineLayout.undo(level, placed);
        helper.assertValueEqual(restored, placed.size(), "blocks put back");
        for (CampLayout.Placed block : placed) {
            helper.assertTrue(level.getBlockState(block.pos()).equals(block.before()),
                    "a block of the dais was left at " + block.pos());
        }
        helper.succeed();
    }

    /** A shrine holds its price until it is paid, and says so. */
    @GameTest(template = "gametest/platform", batch = SHRINES_BATCH,
            timeoutTicks = 200)
    public static void anOfferingShrineWakesForItsPrice(GameTestHelper helper) {
        // Registered before the shrine is touched, so the shrine_awakened signal checked below is
        // recorded.
        listen();
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, new BlockPos(2, 1, 2));
        ServerLevel level = helper.getLevel();
        GameTestSupport.finish(helper, () -> {
            // raise may return null when no shrine can be placed. The assertion just after it
            // throws before the try, so the finally never runs with a null shrine.
            Shrines.Shrine shrine = Shrines.raise(
                    level, Shrines.data(level), hunter, ShrineKind.OFFERING, centre(helper));
            helper.assertTrue(shrine != null, "no offering shrine could be raised on the platform");
            try {
                // Sets the price this shrine asks to 12 amethyst shards.
                Shrines.askFor(shrine, Items.AMETHYST_SHARD, 12);

                // Five shards are less than the price, so the test requires the shrine to stay
                // DORMANT and all five to stay in the hand, with nothing taken in part.
                hunter.setItemInHand(InteractionHand.MAIN_HAND,
                        new ItemStack(Items.AMETHYST_SHARD, 5));
                Shrines.touchNow(hunter, shrine);
                helper.assertValueEqual(shrine.state(), Shrines.State.DORMANT,
                        "the shrine's state after too little");
                helper.assertValueEqual(hunter.getMainHandItem().getCount(), 5,
                        "shards kept after too little");

                // Fourteen shards cover the price of 12, so the test expects the shrine to wake
                // and 14 − 12 = 2 shards to be left in the hand.
                hunter.setItemInHand(InteractionHand.MAIN_HAND,
                        new ItemStack(Items.AMETHYST_SHARD, 14));
                Shrines.touchNow(hunter, shrine);
                helper.assertValueEqual(shrine.state(), Shrines.State.AWAKE,
                        "the shrine's state after its price");
                helper.assertValueEqual(hunter.getMainHandItem().getCount(), 2,
                        "shards left after the price");
                helper.assertTrue(heard(hunter).contains("shrine_awakened " + shrine.id),
                        "no shrine_awakened " + shrine.id + " was said: " + heard(hunter));
            } finally {
                // This is the block the dais sets to bricks. After crumbleNow it must be air, and
                // byId must return an empty result for the shrine's id.
                BlockPos pedestal = shrine.centre.above();
                Shrines.crumbleNow(level, shrine);
                helper.assertTrue(level.getBlockState(pedestal).isAir(),
                        "the pedestal outlived its shrine");
                helper.assertTrue(Shrines.byId(level, shrine.id).isEmpty(),
                        "the shrine is still on record");
            }
        }, hunter);
    }

    /** A sealed shrine wakes only when its guardian falls, not at a touch. */
    @GameTest(template = "gametest/platform", batch = SHRINES_BATCH,
            timeoutTicks = 200)
    public static void aSealedShrineWakesWhenItsGuardianFalls(GameTestHelper helper) {
        listen();
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, new BlockPos(1, 1, 1));
        ServerLevel level = helper.getLevel();
        GameTestSupport.finish(helper, () -> {
            Shrines.Shrine shrine = Shrines.raise(
                    level, Shrines.data(level), hunter, ShrineKind.SEALED, centre(helper));
            helper.assertTrue(shrine != null, "no sealed shrine could be raised on the platform");
            try {
                // The guardian's UUID may be null, which leaves guardian null and makes the
                // pattern check below fail with "null" in its message.
                UUID id = shrine.guardian();
                Entity guardian = id == null ? null : level.getEntity(id);
                // The guardian must be a Mob with its AI switched off while nobody has broken the
                // seal.
                helper.assertTrue(guardian instanceof Mob mob && mob.isNoAi(),
                        "the guardian is missing or awake before anybody came: " + guardian);

                // A touch alone must leave a sealed shrine DORMANT.
                Shrines.touchNow(hunter, shrine);
                helper.assertValueEqual(shrine.state(), Shrines.State.DORMANT,
                        "a touch broke the seal");

                // The state is read right after kill() with no tick in between, so the test
                // requires the shrine to react to its guardian's death during that call.
                guardian.kill();
                helper.assertValueEqual(shrine.state(), Shrines.State.AWAKE,
                        "the shrine's state once its guardian fell");
                helper.assertTrue(heard(hunter).contains("shrine_awakened " + shrine.id),
                        "no shrine_awakened " + shrine.id + " was said: " + heard(hunter));
            } finally {
                Shrines.crumbleNow(level, shrine);
            }
        }, hunter);
    }

    /** A warden's shrine raises its wave at a touch, but not at peaceful. */
    @GameTest(template = "gametest/platform", batch = SHRINES_BATCH,
            timeoutTicks = 200)
    public static void aWardensShrineCallsItsTrial(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, new BlockPos(3, 1, 3));
        ServerLevel level = helper.getLevel();
        // Difficulty is server-wide and shared by all tests, so the value is saved here and
        // restored in the finally.
        Difficulty difficultyWas = level.getDifficulty();
        GameTestSupport.finish(helper, () -> {
            Shrines.Shrine shrine = Shrines.raise(
                    level, Shrines.data(level), hunter, ShrineKind.WARDEN, centre(helper));
            helper.assertTrue(shrine != null, "no warden's shrine could be raised on the platform");
            try {
                // At peaceful the shrine raises no wave.
                level.getServer().setDifficulty(Difficulty.PEACEFUL, true);
                Shrines.touchNow(hunter, shrine);
                helper.assertValueEqual(shrine.state(), Shrines.State.DORMANT,
                        "the shrine's state after a touch at peaceful");
                // At peaceful the touch must leave the shrine DORMANT with no foes. Switching to
                // NORMAL then lets the same shrine open its trial at wave 1 with at least one foe.
                helper.assertValueEqual(shrine.foesLeft(), 0, "creatures called at peaceful");

                level.getServer().setDifficulty(Difficulty.NORMAL, true);
                Shrines.touchNow(hunter, shrine);
                helper.assertValueEqual(shrine.state(), Shrines.State.TRIAL,
                        "the shrine's state after a touch");
                helper.assertValueEqual(shrine.wave(), 1, "the wave the trial opened with");
                helper.assertTrue(shrine.foesLeft() > 0, "the first wave brought nobody");
            } finally {
                // Collects every entity within 24 blocks of the centre whose persistent data
                // carries this shrine's id under "slrdungeons_shrine". The collection happens
                // before crumbleNow, because removed entities would no longer be found here. Each
                // of them must then report isRemoved.
                List<Entity> marked = level.getEntities(
                        (Entity) null, new AABB(shrine.centre).inflate(24.0),
                        entity -> entity.getPersistentData().getInt("slrdungeons_shrine") == shrine.id);
                Shrines.crumbleNow(level, shrine);
                level.getServer().setDifficulty(difficultyWas, true);
                for (Entity foe : marked) {
                    helper.assertTrue(foe.isRemoved(),
                            "a trial's creature outlived its shrine: " + foe);
                }
            }
        }, hunter);
    }

    /** The second loss takes a shrine's wave away for good. */
    @GameTest(template = "gametest/platform", batch = SHRINES_BATCH,
            timeoutTicks = 200)
    public static void aWardensShrineLeftTwiceGoesOut(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, new BlockPos(3, 1, 9));
        ServerLevel level = helper.getLevel();
        Difficulty difficultyWas = level.getDifficulty();
        GameTestSupport.finish(helper, () -> {
            Shrines.Shrine shrine = Shrines.raise(
                    level, Shrines.data(level), hunter, ShrineKind.WARDEN, centre(helper));
            helper.assertTrue(shrine != null, "no warden's shrine could be raised on the platform");
            try {
                level.getServer().setDifficulty(Difficulty.NORMAL, true);
                Shrines.touchNow(hunter, shrine);
                helper.assertValueEqual(shrine.state(), Shrines.State.TRIAL,
                        "the shrine's state after a touch");

                // loseTrialNow settles the open trial as lost. After one loss the test expects
                // DORMANT, one loss counted and no foes left.
                Shrines.loseTrialNow(level, shrine);
                helper.assertValueEqual(shrine.state(), Shrines.State.DORMANT,
                        "the shrine's state after one loss");
                helper.assertValueEqual(shrine.losses(), 1, "losses counted");
                helper.assertValueEqual(shrine.foesLeft(), 0, "a lost trial's creatures kept");

                // A second loss must leave the shrine SPENT, and a later touch must neither wake
                // it nor call a wave.
                Shrines.loseTrialNow(level, shrine);
                helper.assertValueEqual(shrine.state(), Shrines.State.SPENT,
                        "the shrine's state after two losses");

                Shrines.touchNow(hunter, shrine);
                helper.assertValueEqual(shrine.state(), Shrines.State.SPENT,
                        "a spent shrine's state after a touch");
                helper.assertValueEqual(shrine.foesLeft(), 0, "a spent shrine called a wave");
            } finally {
                Shrines.crumbleNow(level, shrine);
                level.getServer().setDifficulty(difficultyWas, true);
            }
        }, hunter);
    }

    /** A wave that called nobody is no victory at all. */
    @GameTest(template = "gametest/platform", batch = SHRINES_BATCH,
            timeoutTicks = 200)
    public static void anEmptyWaveWinsNothing(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, new BlockPos(9, 1, 3));
        ServerLevel level = helper.getLevel();
        Difficulty difficultyWas = level.getDifficulty();
        GameTestSupport.finish(helper, () -> {
            Shrines.Shrine shrine = Shrines.raise(
                    level, Shrines.data(level), hunter, ShrineKind.WARDEN, centre(helper));
            helper.assertTrue(shrine != null, "no warden's shrine could be raised on the platform");
            try {
                level.getServer().setDifficulty(Difficulty.NORMAL, true);
                // Drops the shrine's dungeon before the touch. The test then expects a TRIAL that
                // opened with zero foes.
                Shrines.forgetDungeonNow(shrine);
                Shrines.touchNow(hunter, shrine);
                helper.assertValueEqual(shrine.state(), Shrines.State.TRIAL,
                        "the shrine's state after a touch");
                helper.assertValueEqual(shrine.foesLeft(), 0,
                        "creatures from a dungeon that is not there");

                // At most eight tickNow calls, each counted as a second in the message, and the
                // loop stops early once the state leaves TRIAL. No step may reach AWAKE, and by
                // the end the state must be SPENT.
                for (int second = 0; second < 8
                        && shrine.state() == Shrines.State.TRIAL; second++) {
                    Shrines.tickNow(level, shrine);
                    helper.assertTrue(shrine.state() != Shrines.State.AWAKE,
                            "an empty wave woke the shrine after " + (second + 1) + " seconds");
                }
                helper.assertValueEqual(shrine.state(), Shrines.State.SPENT,
                        "the shrine's state once its trial was called off");
            } finally {
                Shrines.crumbleNow(level, shrine);
                level.getServer().setDifficulty(difficultyWas, true);
            }
        }, hunter);
    }

    /** The smaller vestiges stand, and come down as cleanly as they went up. */
    @GameTest(template = "gametest/platform", batch = SHRINES_BATCH)
    public static void vestigesStandAndComeDownClean(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos centre = centre(helper);
        // The fewest blocks each kind must place.
        int[] least = { 60, 60, 40 };
        ShrineKind[] kinds = { ShrineKind.STELE, ShrineKind.BREACH, ShrineKind.CAMP };
        for (int index = 0; index < kinds.length; index++) {
            // Every kind is built at the same centre. The undo below runs before the next build,
            // so each layout starts from the same ground and its before() states are not the
            // previous kind's blocks.
            List<CampLayout.Placed> placed = ShrineLayout.build(level, centre, kinds[index]);
            helper.assertTrue(placed.size() >= least[index],
                    kinds[index].id() + " placed only " + placed.size() + " blocks");

            int restored = ShrineLayout.undo(level, placed);
            helper.assertValueEqual(restored, placed.size(),
                    kinds[index].id() + " blocks put back");
            for (CampLayout.Placed block : placed) {
                helper.assertTrue(level.getBlockState(block.pos()).equals(block.before()),
                        "a block of the " + kinds[index].id() + " was left at " + block.pos());
            }
        }
        helper.succeed();
    }

    /** A stele and a camp wake at a touch. */
    @GameTest(template = "gametest/platform", batch = SHRINES_BATCH,
            timeoutTicks = 200)
    public static void aSteleAndACampWakeAtATouch(GameTestHelper helper) {
        listen();
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, new BlockPos(6, 1, 10));
        ServerLevel level = helper.getLevel();
        GameTestSupport.finish(helper, () -> {
            Shrines.Shrine stele = Shrines.raise(
                    level, Shrines.data(level), hunter, ShrineKind.STELE, centre(helper));
            helper.assertTrue(stele != null, "no stele could be raised on the platform");
            try {
                // A stele must wake at a touch and say vestige_awakened. No recorded line for this
                // hunter may start with "event_won".
                Shrines.touchNow(hunter, stele);
                helper.assertValueEqual(stele.state(), Shrines.State.AWAKE,
                        "the stele's state after a touch");
                helper.assertTrue(heard(hunter).contains("vestige_awakened " + stele.id),
                        "no vestige_awakened for the stele: " + heard(hunter));
                helper.assertFalse(heard(hunter).stream()
                                .anyMatch(line -> line.startsWith("event_won")),
                        "a stele read at a touch counted as an event won: " + heard(hunter));
            } finally {
                Shrines.crumbleNow(level, stele);
            }

            // The camp is raised at the same centre only after the stele has crumbled, which
            // relies on crumbleNow clearing the stele's blocks.
            Shrines.Shrine camp = Shrines.raise(
                    level, Shrines.data(level), hunter, ShrineKind.CAMP, centre(helper));
            helper.assertTrue(camp != null, "no camp could be raised on the platform");
            try {
                // The camp's centre must hold an unlit campfire. The touch must light it and put a
                // written book in the hunter's inventory.
                BlockPos fire = camp.centre;
                helper.assertTrue(level.getBlockState(fire).is(Blocks.CAMPFIRE)
                                && !level.getBlockState(fire).getValue(CampfireBlock.LIT),
                        "the camp's fire is not a cold campfire: " + level.getBlockState(fire));

                Shrines.touchNow(hunter, camp);
                helper.assertValueEqual(camp.state(), Shrines.State.AWAKE,
                        "the camp's state after a touch");
                helper.assertTrue(level.getBlockState(fire).getValue(CampfireBlock.LIT),
                        "the camp's fire was not lit");
                // The typed lambda parameter selects the Predicate overload of Inventory.contains.
                helper.assertTrue(hunter.getInventory().contains(
                                (ItemStack stack) -> stack.is(Items.WRITTEN_BOOK)),
                        "the camp's journal was not given");
            } finally {
                Shrines.crumbleNow(level, camp);
            }
        }, hunter);
    }

    /** A breach calls its echo at a touch, and none of it stands on the ring. */
    @GameTest(template = "gametest/platform", batch = SHRINES_BATCH,
            timeoutTicks = 200)
    public static void aBreachCallsItsEcho(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, new BlockPos(6, 1, 11));
        ServerLevel level = helper.getLevel();
        Difficulty difficultyWas = level.getDifficulty();
        GameTestSupport.finish(helper, () -> {
            Shrines.Shrine breach = Shrines.raise(
                    level, Shrines.data(level), hunter, ShrineKind.BREACH, centre(helper));
            helper.assertTrue(breach != null, "no breach could be raised on the platform");
            try {
                // Checks the kind's configured wave count, independent of this particular breach.
                helper.assertValueEqual(ShrineKind.BREACH.waves(), 2, "a breach's waves");
                level.getServer().setDifficulty(Difficulty.NORMAL, true);

                Shrines.touchNow(hunter, breach);
                helper.assertValueEqual(breach.state(), Shrines.State.TRIAL,
                        "the breach's state after a touch");
                helper.assertValueEqual(breach.wave(), 1, "the wave its echo opened with");
                helper.assertTrue(breach.foesLeft() > 0, "the breach's echo brought nobody");
                // Every foe id must resolve to a loaded entity whose feet are under centre y + 2.
                // With a centre at y 65, for example, each foe must stand below 67.0, i.e. not on
                // top of the ring.
                for (UUID id : breach.foes()) {
                    Entity foe = level.getEntity(id);
                    helper.assertTrue(foe != null
                                    && foe.getY() < breach.centre.getY() + 2.0,
                            "a creature of the echo stands on the ring: "
                                    + (foe == null ? id : foe.position()));
                }
            } finally {
                Shrines.crumbleNow(level, breach);
                level.getServer().setDifficulty(difficultyWas, true);
            }
        }, hunter);
    }

    /** They keep off a hunter's things, and only those. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_wild_ground")
    public static void theyKeepOffAHuntersThings(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos centre = centre(helper);

        // notWild returns null for wild ground and otherwise a reason, which goes into the failure
        // message.
        String refused = EventSupport.notWild(level, centre, REACH_IN_TEST);
        helper.assertTrue(refused == null, "the bare platform is not wild ground: " + refused);

        // The chest sits two blocks east and one south of the centre, inside a reach of 2.
        // wildGround must then report false.
        BlockPos chest = centre.offset(REACH_IN_TEST, 0, 1);
        // UPDATE_CLIENTS sends the change to clients without neighbour updates, so placing and
        // clearing test blocks does not disturb the blocks around them.
        level.setBlock(chest, Blocks.CHEST.defaultBlockState(), Block.UPDATE_CLIENTS);
        try {
            helper.assertFalse(EventSupport.wildGround(level, centre, REACH_IN_TEST),
                    "a chest two blocks off did not count");
        } finally {
            // The chest is cleared before the bed goes down, so the bed is judged on its own.
            level.setBlock(chest, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }

        // The bed is placed whole, foot and head.
        BlockPos head = centre.offset(-REACH_IN_TEST, 0, 1);
        // The foot is the block just south of the head, so both halves of the bed stand inside the
        // reach.
        BlockPos foot = head.south();
        level.setBlock(foot, Blocks.RED_BED.defaultBlockState().setValue(BedBlock.PART, BedPart.FOOT),
                Block.UPDATE_CLIENTS);
        level.setBlock(head, Blocks.RED_BED.defaultBlockState().setValue(BedBlock.PART, BedPart.HEAD),
                Block.UPDATE_CLIENTS);
        try {
            helper.assertFalse(EventSupport.wildGround(level, centre, REACH_IN_TEST),
                    "a bed two blocks off did not count");
        } finally {
            level.setBlock(head, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            level.setBlock(foot, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }

        // Once the chest and the bed are gone, the ground is wild again.
        refused = EventSupport.notWild(level, centre, REACH_IN_TEST);
        helper.assertTrue(refused == null,
                "the platform stayed tame once the chest and the bed were gone: " + refused);
        helper.succeed();
    }

    /** The kind of a place is weighed by its biome. */
    @GameTest(template = "gametest/platform")
    public static void theBiomeWeighsTheKind(GameTestHelper helper) {
        // registryOrThrow and getHolderOrThrow make the test fail outright if the biome registry
        // or either biome is missing.
        Registry<Biome> biomes = helper.getLevel().registryAccess().registryOrThrow(Registries.BIOME);
        Holder<Biome> desert = biomes.getHolderOrThrow(Biomes.DESERT);
        Holder<Biome> taiga = biomes.getHolderOrThrow(Biomes.TAIGA);

        helper.assertValueEqual(ShrineKind.CAMP.weight(desert), 0, "a camp's weight in the desert");
        helper.assertTrue(ShrineKind.CAMP.weight(taiga) > ShrineKind.BREACH.weight(taiga),
                "the taiga does not favour camps");
        helper.assertTrue(ShrineKind.STELE.weight(desert) > ShrineKind.WARDEN.weight(desert),
                "the desert does not favour steles");

        // When no kind fits, none is drawn; when one fits, it is drawn.
        RandomSource random = RandomSource.create(7L);
        // A filter that rejects every kind must give null rather than a kind.
        helper.assertTrue(ShrineKind.forPlace(desert, random, kind -> false) == null,
                "a kind rose where none fits");
        // The desert gives a camp a weight of 0, so no draw with every kind allowed may give CAMP.
        // In the taiga, a filter that allows only CAMP must give CAMP each time.
        for (int roll = 0; roll < 200; roll++) {
            helper.assertTrue(ShrineKind.forPlace(desert, random, kind -> true) != ShrineKind.CAMP,
                    "a camp rose on sand");
            helper.assertValueEqual(
                    ShrineKind.forPlace(taiga, random, kind -> kind == ShrineKind.CAMP),
                    ShrineKind.CAMP, "the one kind that fits");
        }
        helper.succeed();
    }

    /** Every kind's every line is written, in both tongues. */
    @GameTest(template = "gametest/platform")
    public static void everyVestigeTextIsWritten(GameTestHelper helper) {
        for (String lang : new String[] { "en_us", "fr_fr" }) {
            JsonObject words;
            // A null stream is allowed in try-with-resources, where close is simply skipped, so
            // the assertTrue inside fails the test before any parsing.
            try (InputStream in = ShrineGameTests.class
                    .getResourceAsStream("/assets/slrdungeons/lang/" + lang + ".json")) {
                helper.assertTrue(in != null, lang + ".json is not on the classpath");
                words = JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException failed) {
                // An IOException from reading or closing becomes a test failure naming the file.
                throw GameTestSupport.failure("could not read " + lang + ".json: " + failed.getMessage());
            }
            for (ShrineKind kind : ShrineKind.values()) {
                // The kind's own keys are copied into a new list, so the adds below never touch
                // the kind's list.
                List<String> keys = new ArrayList<>(kind.ownKeys());
                keys.add(kind.nameKey());
                keys.add("shrine.slrdungeons.found." + kind.id());
                keys.add("message.slrdungeons.shrine.awake." + kind.id());
                // Only kinds for which shrine() is false need a hint key.
                if (!kind.shrine()) {
                    keys.add("shrine.slrdungeons.hint." + kind.id());
                }
                // Lore keys run from 1 to loreLines inclusive. A kind with three lines needs
                // "shrine.slrdungeons.lore.<id>.1" through ".3", and a kind with zero lines needs
                // none.
                for (int line = 1; line <= kind.loreLines(); line++) {
                    keys.add("shrine.slrdungeons.lore." + kind.id() + "." + line);
                }
                for (String key : keys) {
                    // Each missing key fails with the language and the key in the message, so the
                    // first gap found is named.
                    helper.assertTrue(words.has(key), lang + ".json has no " + key);
                }
            }
        }
        helper.succeed();
    }
}
