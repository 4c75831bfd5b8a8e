/*
 * Game tests for the live-world events, driven by calling their static helpers directly rather
 * than by letting events happen. News entries go through the network codec and the journal
 * renderer. A camp is built and undone over a recorded patch of ground, and a Golden Gate chest is
 * placed and its seal tried with and without keys. The Red Gate surprise rule is fed party levels,
 * and invasion wave sizes are swept over ranks, party sizes and waves. Tests that do not pass
 * through GameTestSupport.finish call helper.succeed() themselves once every assertion has passed.
 */
package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.news.NewsEntry;
import fr.jallanor.slrdungeons.news.NewsFeed;
import fr.jallanor.slrdungeons.world.event.CampLayout;
import fr.jallanor.slrdungeons.world.event.EventSupport;
import fr.jallanor.slrdungeons.world.event.GoldenGates;
import fr.jallanor.slrdungeons.world.event.Invasions;
import fr.jallanor.slrdungeons.world.event.SurpriseRedGates;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The live-world events: their news on the wire, escapee camps, Golden Gate
 * treasure and its seal, Red Gate surprises (risk / fairness gates), and
 * invasion wave sizes.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class WorldEventGameTests {
    /**
     * Holds only static tests and is never instantiated.
     */
    private WorldEventGameTests() {
    }

    /**
     * Every world-event news entry survives the wire between server and
     * screen and renders to its own journal key.
     */
    @GameTest(template = "gametest/platform")
    public static void worldEventNewsSurvivesTheWire(GameTestHelper helper) {
        // One fixed position serves every entry; only the category-specific fields differ between
        // them.
        BlockPos at = new BlockPos(120, 64, -340);
        // One entry per world-event builder; each must round-trip and render to the key of its own
        // category.
        List<NewsEntry> entries = List.of(
                NewsEntry.goldenGate(10L, "goblin_ruins", DungeonRank.C.id(), at),
                NewsEntry.escapeeCamp(11L, "grey_fang_cave", DungeonRank.D.id(), at, 7),
                NewsEntry.campCleared(12L, "grey_fang_cave", DungeonRank.D.id(), at),
                NewsEntry.invasion(13L, "orc_citadel", DungeonRank.NATIONAL.id(), at, 10),
                NewsEntry.invasionRepelled(14L, "orc_citadel", DungeonRank.S.id(), at));
        // The registry-aware buffer wraps an unpooled heap buffer together with the level's
        // registries, which the entry codec is given.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
                Unpooled.buffer(), helper.getLevel().registryAccess());
        try {
            for (NewsEntry entry : entries) {
                // Each entry is decoded right after it is written, so the reader catches up with
                // the writer and one buffer serves the whole loop; the equality check relies on
                // NewsEntry's equals.
                NewsEntry.STREAM_CODEC.encode(buffer, entry);
                helper.assertValueEqual(NewsEntry.STREAM_CODEC.decode(buffer), entry,
                        entry.category().id() + " after a trip through the wire");

                Component line = NewsFeed.render(entry);
                // The rendered line must be a translatable component whose key is
                // news.slrdungeons. followed by the category id.
                helper.assertTrue(line.getContents() instanceof TranslatableContents translatable
                                && translatable.getKey().equals("news.slrdungeons." + entry.category().id()),
                        entry.category().id() + " did not render to its own journal key");
            }
        } finally {
            // Released in finally so the netty buffer is freed even when an assertion throws.
            buffer.release();
        }
        // Each journal category needs an id of its own.
        Set<String> ids = new HashSet<>();
        // HashSet.add returns false on a repeat, so a second category with the same id fails here;
        // this sweep covers every category, not only the five rendered above.
        for (NewsEntry.Category category : NewsEntry.Category.values()) {
            helper.assertTrue(ids.add(category.id()),
                    "two journal categories share the id " + category.id());
        }
        helper.succeed();
    }

    /**
     * A camp put down and taken up again leaves the ground as it was: every
     * position around the camp's centre is read before, and the same
     * positions read after must match block for block.
     */
    @GameTest(template = "gametest/platform")
    public static void campBlocksComeDownLeavingTheGroundAsItWas(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The centre is the surface above relative (6, 1, 6), found through the heightmap that
        // ignores leaves, so the camp sits on top of the platform.
        BlockPos centre = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                helper.absolutePos(new BlockPos(6, 1, 6)));

        Map<BlockPos, BlockState> before = new HashMap<>();
        // The recorded box runs 6 blocks out each way and from one below to two above the centre,
        // 13 x 4 x 13 = 676 positions; each is copied with immutable because betweenClosed hands
        // out one mutable position that it keeps moving.
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-6, -1, -6), centre.offset(6, 2, 6))) {
            before.put(pos.immutable(), level.getBlockState(pos));
        }

        // build returns what it placed; an empty list, or one without a campfire, means the layout
        // did not go down.
        List<CampLayout.Placed> placed = CampLayout.build(level, centre);
        helper.assertTrue(!placed.isEmpty(), "the camp placed nothing on the platform");
        helper.assertTrue(placed.stream().anyMatch(block -> block.placed().is(Blocks.CAMPFIRE)),
                "the camp has no campfire");

        // undo reports how many blocks it put back, and that must be every one that was placed.
        int restored = CampLayout.undo(level, placed);
        helper.assertValueEqual(restored, placed.size(), "blocks put back");
        for (Map.Entry<BlockPos, BlockState> entry : before.entrySet()) {
            // States are compared by identity, which works because block states are shared
            // instances; any position in the box that differs after undo is named in the failure.
            helper.assertTrue(level.getBlockState(entry.getKey()) == entry.getValue(),
                    "the block at " + entry.getKey() + " is " + level.getBlockState(entry.getKey())
                            + " after the camp came down, was " + entry.getValue());
        }
        helper.succeed();
    }

    /**
     * The Golden Gate treasure is sealed until a key turns it: the chest is
     * present and sealed on placement, a golden key opens it (consuming one
     * key and clearing the seal), and the seal does not open twice.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void goldenTreasureKeepsItsSealUntilOneKeyTurns(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        // The treasure is requested near relative (3, 2, 3); placeTreasure may return null, which
        // fails the first check.
        BlockPos near = helper.absolutePos(new BlockPos(3, 2, 3));

        GameTestSupport.finish(helper, () -> {
            BlockPos chest = GoldenGates.placeTreasure(level, near, DungeonRank.C);
            helper.assertTrue(chest != null, "no treasure chest was placed on open ground");
            BlockEntity blockEntity = level.getBlockEntity(chest);
            // The block entity must be a chest and must hold loot.
            helper.assertTrue(blockEntity instanceof ChestBlockEntity box && !box.isEmpty(), "the treasure chest is empty");
            helper.assertTrue(GoldenGates.sealedAt(level, chest), "the treasure chest carries no seal");
            // A click with no key in hand is taken by the seal, so the chest does not open.
            PlayerInteractEvent.RightClickBlock bare = new PlayerInteractEvent.RightClickBlock(hunter,
                    InteractionHand.MAIN_HAND, chest, new BlockHitResult(Vec3.atCenterOf(chest), Direction.UP, chest, false));
            // The event is built by hand and handed straight to the handler; a cancelled event is
            // how the seal refuses the click.
            GoldenGates.onChestUse(bare);
            helper.assertTrue(bare.isCanceled(), "a sealed chest opened to a click with no key");
            // The key is looked up by name and may be absent, in which case no seal could ever be
            // opened.
            Optional<Item> key = EventSupport.item("golden_key");
            helper.assertTrue(key.isPresent(), "the golden key is not registered - no seal can ever be opened");
            // Two keys go in hand so the count left afterwards shows exactly one was used: 2
            // before, 1 after.
            hunter.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(key.get(), 2));

            helper.assertTrue(GoldenGates.openSeal(hunter, level, chest, hunter.getMainHandItem()),
                    "a golden key did not open the seal");
            helper.assertValueEqual(hunter.getMainHandItem().getCount(), 1, "keys left after one seal");
            helper.assertFalse(GoldenGates.sealedAt(level, chest), "the seal is still there after opening");
            // A second turn on the opened chest must fail and leave the remaining key untouched.
            helper.assertFalse(GoldenGates.openSeal(hunter, level, chest, hunter.getMainHandItem()),
                    "the same seal opened twice");
            helper.assertValueEqual(hunter.getMainHandItem().getCount(), 1, "keys left after a second try");
            // The chest is removed so it does not stay on the platform after the test.
            level.removeBlock(chest, false);
        }, hunter);
    }

    /**
     * The surprise only takes an ordinary gate of a rank that allows it, and
     * spares a party who cannot walk it: a hunter below the minimum level, a
     * hunter fresh from a last run that was itself a surprise, and an empty
     * party.
     */
    @GameTest(template = "gametest/platform")
    public static void surpriseRedGatesSpareWhoTheyMust(GameTestHelper helper) {
        // A two-hunter party at levels 40 and 35, neither fresh from a surprise. Each negative
        // case below changes one input from this passing case: the rank, the red flag, a level
        // under the minimum of 30, a fresh flag, or an empty party. The E case also drops the
        // minimum to 1, so only its rank can refuse it.
        int[] ready = {40, 35};
        boolean[] fresh = {false, false};

        helper.assertTrue(SurpriseRedGates.eligible(DungeonRank.C, false, 30, ready, fresh),
                "a C party with the level and no recent surprise was not eligible");
        helper.assertFalse(SurpriseRedGates.eligible(DungeonRank.E, false, 1, ready, fresh),
                "an E gate was eligible");
        helper.assertFalse(SurpriseRedGates.eligible(DungeonRank.SS, false, 30, ready, fresh),
                "an SS gate was eligible");
        helper.assertFalse(SurpriseRedGates.eligible(DungeonRank.C, true, 30, ready, fresh),
                "a Red Gate dungeon was eligible to become one");
        // 29 sits one under the minimum of 30, so one low hunter spoils the whole party.
        helper.assertFalse(SurpriseRedGates.eligible(DungeonRank.C, false, 30, new int[]{40, 29}, fresh),
                "a party with a hunter below the minimum was eligible");
        helper.assertFalse(SurpriseRedGates.eligible(DungeonRank.C, false, 30, ready, new boolean[]{false, true}),
                "a hunter whose last run was a surprise could get a second in a row");
        // Empty arrays must not pass, even though every member of an empty party would qualify
        // vacuously.
        helper.assertFalse(SurpriseRedGates.eligible(DungeonRank.C, false, 30, new int[0], new boolean[0]),
                "nobody at all was eligible");
        helper.succeed();
    }

    /**
     * A wave never shrinks as the rank of its gate rises, and always holds
     * inside the 3..12 cap.
     */
    @GameTest(template = "gametest/platform")
    public static void invasionWavesGrowWithRankAndStayCapped(GameTestHelper helper) {
        // Ranks are listed from lowest to highest, which the non-decreasing check depends on.
        DungeonRank[] ranks = {DungeonRank.E, DungeonRank.D, DungeonRank.C, DungeonRank.B, DungeonRank.A, DungeonRank.S};
        for (int hunters = 1; hunters <= 8; hunters++) {
            for (int wave = 1; wave <= 3; wave++) {
                // previous restarts at 0 for every party size and wave, so growth is checked only
                // across ranks; 8 sizes x 3 waves x 6 ranks gives 144 checked sizes.
                int previous = 0;
                for (DungeonRank rank : ranks) {
                    int size = Invasions.waveSize(rank, hunters, wave);
                    helper.assertTrue(size >= 3 && size <= 12,
                            "wave " + wave + " at rank " + rank.id() + " for " + hunters + " is " + size);
                    helper.assertTrue(size >= previous,
                            "rank " + rank.id() + " brought fewer than the rank below");
                    previous = size;
                }
            }
        }
        // Both ends of the cap are met exactly: a lone hunter's first E wave is the floor of 3,
        // and eight hunters' third S wave is the ceiling of 12.
        helper.assertValueEqual(Invasions.waveSize(DungeonRank.E, 1, 1), 3, "a lone hunter's first E wave");
        helper.assertValueEqual(Invasions.waveSize(DungeonRank.S, 8, 3), 12, "the largest wave");
        helper.succeed();
    }
}
