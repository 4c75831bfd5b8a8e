package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.ChampionHandler;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.dungeon.variety.DungeonRating;
import fr.jallanor.slrdungeons.dungeon.variety.GateAffix;
import fr.jallanor.slrdungeons.dungeon.variety.Mimics;
import fr.jallanor.slrdungeons.dungeon.variety.Rescues;
import fr.jallanor.slrdungeons.dungeon.variety.SecretRooms;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Run ratings, gate affixes, mimics, secret caches, rescues and
 * champions.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class DungeonVarietyGameTests {

    private DungeonVarietyGameTests() {}

    /** A run is graded against its rank's par and party size, and named
     * as a leaderboard subject. */
    @GameTest(template = "gametest/platform")
    public static void ratingGradesTheRunAndNamesItForTheLeaderboards(GameTestHelper helper) {
        // A quick, clean, solo C: way under par is an S.
        helper.assertValueEqual(DungeonRating.grade(DungeonRank.C, 300L, 0, 4.0, 20.0, 1),
                DungeonRating.Grade.S, "a quick flawless C run");
        // A death is never an S, however fast.
        helper.assertTrue(DungeonRating.grade(DungeonRank.C, 300L, 1, 0.0, 20.0, 1)
                != DungeonRating.Grade.S, "a run with a death was graded S");
        // Dead slow with three deaths is a C.
        helper.assertValueEqual(DungeonRating.grade(DungeonRank.C, 4000L, 3, 400.0, 20.0, 1),
                DungeonRating.Grade.C, "a slow run with three deaths");
        // A larger party gets a tighter par.
        helper.assertTrue(DungeonRating.par(DungeonRank.B, 4) < DungeonRating.par(DungeonRank.B, 1),
                "four hunters did not meet a tighter par than one");
        // Par grows with rank: an S par is longer than an E par.
        helper.assertTrue(DungeonRating.par(DungeonRank.S, 1) > DungeonRating.par(DungeonRank.E, 1),
                "an S par is not longer than an E par");
        // The same time scores no better for a party of four than for one hunter.
        long seconds = (long) (DungeonRating.par(DungeonRank.A, 1) * 1.2);
        helper.assertTrue(DungeonRating.score(DungeonRank.A, seconds, 0, 0.0, 20.0, 4)
                        <= DungeonRating.score(DungeonRank.A, seconds, 0, 0.0, 20.0, 1),
                "the same time scored better for a party of four than for one hunter");
        // The subject is the dungeon id, a colon, then the grade's letter.
        helper.assertValueEqual(DungeonRating.subject("goblin_ruins", DungeonRating.Grade.A),
                "goblin_ruins:A", "the dungeon_rated subject");
        helper.succeed();
    }

    /** A God-rank gate rolls nothing, an E gate one affix that is never
     * Volatile, a Red Gate one, and a B gate one or two. */
    @GameTest(template = "gametest/platform")
    public static void gateAffixesKeepToTheirRanks(GameTestHelper helper) {
        // A set seed makes the 600 rolls repeat exactly, so a failure reproduces on rerun.
        RandomSource random = RandomSource.create(1234L);
        boolean sawTwo = false;
        // Six hundred rolls give a B gate many chances at a second affix. sawTwo fails the test if
        // none ever came.
        for (int i = 0; i < 600; i++) {
            helper.assertTrue(GateAffix.roll(random, DungeonRank.GOD, false, 100).isEmpty(),
                    "a God gate rolled an affix");
            Set<GateAffix> e = GateAffix.roll(random, DungeonRank.E, false, 100);
            helper.assertTrue(e.size() == 1 && !e.contains(GateAffix.VOLATILE),
                    "an E gate rolled " + e);
            // The true argument marks a Red Gate, which is held to one affix even at rank A.
            helper.assertTrue(GateAffix.roll(random, DungeonRank.A, true, 100).size() == 1,
                    "a Red Gate dungeon rolled more than one affix");
            Set<GateAffix> b = GateAffix.roll(random, DungeonRank.B, false, 100);
            helper.assertTrue(b.size() >= 1 && b.size() <= 2,
                    "a B gate rolled " + b);
            // Accumulates across iterations; one two-affix roll is enough.
            sawTwo |= b.size() == 2;
            // With the last argument at 0, nothing rolls even for a B gate.
            helper.assertTrue(GateAffix.roll(random, DungeonRank.B, false, 0).isEmpty(),
                    "a 0% rule rolled an affix");
            // Every rolled set must survive encoding and decoding as an equal set.
            helper.assertValueEqual(GateAffix.decode(GateAffix.encode(b)), b,
                    "affixes through their encoding");
        }
        helper.assertTrue(sawTwo, "six hundred B gates never rolled a second affix");
        // Harder affixes pay more: Volatile more loot than Mist, and the
        // harder set more essence.
        helper.assertTrue(GateAffix.lootMultiplier(Set.of(GateAffix.VOLATILE))
                        > GateAffix.lootMultiplier(Set.of(GateAffix.MIST)),
                "a harder affix did not pay more");
        helper.assertTrue(GateAffix.bonusEssence(Set.of(GateAffix.FORTIFIED, GateAffix.VOLATILE), DungeonRank.S)
                        > GateAffix.bonusEssence(Set.of(GateAffix.MIST), DungeonRank.S),
                "harder affixes did not pay more essence");
        helper.succeed();
    }

    /** Haste reuses the Red Gate's Frenzy modifier; neither Haste nor
     * Fortified stacks when applied twice. */
    @GameTest(template = "gametest/platform")
    public static void affixesOnCreaturesReuseTheRedGateAndNeverStack(GameTestHelper helper) {
        // Discarded in the finally block, so a failed assertion leaves no creature on the
        // platform.
        DungeonMobEntity creature = GameTestSupport.summon(helper,
                GameTestSupport.requireRank(DungeonRank.C, MobTier.NORMAL),
                new BlockPos(3, 1, 3), 0);
        try {
            // Haste's modifier is looked up by the Red Gate's id, which proves it reuses that
            // modifier.
            ResourceLocation frenzy = ResourceLocation.fromNamespaceAndPath("slrdungeons", "red_gate_frenzy");
            GateAffix.HASTE.apply(creature);
            // Read after the first application, so the comparison after the second shows that it
            // added nothing.
            double speed = creature.getAttributeValue(Attributes.MOVEMENT_SPEED);
            // Twice on the same creature is still one Frenzy.
            GateAffix.HASTE.apply(creature);
            helper.assertTrue(creature.getAttribute(Attributes.MOVEMENT_SPEED)
                    .getModifier(frenzy) != null, "Haste did not put the Red Gate's Frenzy modifier on");
            helper.assertValueEqual(creature.getAttributeValue(Attributes.MOVEMENT_SPEED),
                    speed, "speed after Haste twice");
            // Fortified is a flat grant, once, and again is no extra.
            double before = creature.getMaxHealth();
            GateAffix.FORTIFIED.apply(creature);
            double once = creature.getMaxHealth();
            helper.assertTrue(once > before, "Fortified added no health");
            GateAffix.FORTIFIED.apply(creature);
            // The cast makes both sides doubles; a boxed Float never equals a Double.
            helper.assertValueEqual((double) creature.getMaxHealth(), once, "health after Fortified twice");
        } finally {
            creature.discard();
        }
        helper.succeed();
    }

    /** The mimic's hoard is written on the creature and read back in
     * order, with empty stacks dropped. */
    @GameTest(template = "gametest/platform")
    public static void mimicHoardSurvivesTheCreature(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        List<ItemStack> loot = new ArrayList<>();
        loot.add(new ItemStack(Items.GOLD_INGOT, 7));
        loot.add(new ItemStack(Items.DIAMOND, 2));
        // The empty stack shows readLoot drops empties: three are written and two come back.
        loot.add(ItemStack.EMPTY);
        // The creature remembers it…
        CompoundTag data = new CompoundTag();
        Mimics.writeLoot(data, loot, level.registryAccess());
        // …and gives it back, without the empty stack.
        List<ItemStack> back = Mimics.readLoot(data, level.registryAccess());
        helper.assertValueEqual(back.size(), 2, "stacks read back");
        // ItemStack.matches compares item, count and components, so counts 7 and 2 must come back
        // unchanged.
        helper.assertTrue(ItemStack.matches(back.get(0), loot.get(0))
                        && ItemStack.matches(back.get(1), loot.get(1)),
                "a stack changed on its way through the mimic");
        helper.succeed();
    }

    /** <b>A cache carved into a wall and carved back.</b> The cache is
     * carved, opened once (a second open is refused), and restored; every
     * block it may have touched must be as it was before. */
    @GameTest(template = "gametest/platform")
    public static void secretCacheComesDownLeavingTheWallAsItWas(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A stone-brick wall, seven wide and three high, facing east.
        BlockPos wall = helper.absolutePos(new BlockPos(5, 2, 6));
        Direction out = Direction.EAST;
        // The wall spans z from -3 to 3 and y from 0 to 2. Flag 2 sends the change to clients
        // without neighbour updates.
        for (int z = -3; z <= 3; z++) {
            for (int y = 0; y <= 2; y++) {
                level.setBlock(wall.offset(0, y, z), Blocks.STONE_BRICKS.defaultBlockState(), 2);
            }
        }
        helper.assertTrue(SecretRooms.isWall(level, wall, out), "the test wall was not accepted as a wall");

        // Everything the carve may touch, as it stands before the carve.
        Map<BlockPos, BlockState> before = new HashMap<>();
        // A box 4 along x, 5 along z and 4 high from one below the opening: 80 positions. A change
        // the carve makes outside it would go unchecked.
        for (int dx = 0; dx <= 3; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = -1; dy <= 2; dy++) {
                    BlockPos pos = wall.offset(dx, dy, dz);
                    before.put(pos, level.getBlockState(pos));
                }
            }
        }

        // Carving must leave a cracked opening and a chest holding loot, as checked next.
        SecretRooms.Cache cache = SecretRooms.carve(level, wall, out, "", "goblin_ruins", DungeonRank.D);
        helper.assertTrue(level.getBlockState(wall).is(Blocks.CRACKED_STONE_BRICKS), "the opening is not cracked");
        helper.assertTrue(level.getBlockEntity(cache.chestPos()) instanceof ChestBlockEntity chest
                && !chest.isEmpty(), "the cache has no filled chest");

        // The first open crumbles the opening; a second is refused.
        helper.assertTrue(SecretRooms.openCache(null, level, cache, null), "the cache did not open");
        // After crumbling, a second open must return false, so one cache pays only once.
        helper.assertTrue(level.getBlockState(wall).isAir(), "the opening did not crumble");
        helper.assertFalse(SecretRooms.openCache(null, level, cache, null), "the cache opened twice");

        // Restore must put back all 80 recorded blocks, including the opening that crumbled to
        // air.
        helper.assertTrue(SecretRooms.restore(level, cache), "the cache was not taken down");
        for (Map.Entry<BlockPos, BlockState> cell : before.entrySet()) {
            helper.assertValueEqual(level.getBlockState(cell.getKey()), cell.getValue(),
                    "block at " + cell.getKey());
        }
        helper.succeed();
    }

    /** <b>A wounded hunter to rescue.</b> A hunter's blow does not land
     * on him, he has no targets to hunt, he is tagged as a rescue, and an
     * S-rank rescue is worth 35 points. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void woundedHunterRefusesAFriendsBlow(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        // May return null, which is why every use below is guarded.
        Mob rookie = Rescues.spawnAt(helper.getLevel(), helper.absolutePos(new BlockPos(3, 1, 3)),
                        "", "", DungeonRank.E, 1);
        GameTestSupport.finish(helper, () -> {
            // If the wounded hunter could not be placed, fail plainly
            // instead of with a NullPointerException below.
            try {
                helper.assertTrue(rookie != null, "no wounded hunter could be placed");
                float health = rookie.getHealth();
                // Both the return value and the unchanged health are checked.
                helper.assertFalse(rookie.hurt(helper.getLevel().damageSources().playerAttack(hunter), 4.0F),
                        "a hunter's blow landed on the wounded hunter");
                helper.assertValueEqual(rookie.getHealth(), health, "the wounded hunter's health");
                // No target goals at all, so he never picks anyone to attack.
                helper.assertTrue(rookie.targetSelector.getAvailableGoals().isEmpty(),
                        "the wounded hunter still hunts");
                helper.assertTrue(Rescues.isRescue(rookie), "the wounded hunter is not tagged");
                helper.assertValueEqual(Rescues.pointsFor(DungeonRank.S), 35, "points for an S rescue");
            } finally {
                // Runs even when an assertion failed, so the rescue does not outlive the test.
                if (rookie != null) {
                    Rescues.forget(rookie.getUUID());
                    rookie.discard();
                }
            }
        }, hunter);
    }

    /** <b>Champions are rolled once, when the creature first joins.</b>
     * At 100% an ordinary creature is promoted; one that lost its roll at
     * 0% stays plain when it joins again at 100%. The quartermaster and
     * the Proving Yard's instructor are never promoted. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_rules")
    public static void aChampionIsRolledOnceAndNeverAtTheYard(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A world-wide rule; its value is saved and restored in the finally block for the other
        // tests in the rules batch.
        GameRules.IntegerValue champions = level.getGameRules().getRule(SlrGameRules.CHAMPION_CHANCE);
        int previous = champions.get();
        try {
            // Picks one creature deterministically: the lowest id among normal-tier, dungeon-born
            // creatures whose dungeon is not a Red Gate. A creature whose dungeon is not found is
            // excluded, because orElse(true) counts it as a Red Gate.
            CreatureDefinition ordinary = CreatureRegistry.all().stream()
                    .filter(definition -> definition.tier() == MobTier.NORMAL
                            && GameTestSupport.dungeonBorn(definition))
                    .filter(definition -> !(boolean) ContentIndex.dungeon(definition.dungeonId())
                            .map(DungeonEntry::redGate).orElse(true))
                    .min(Comparator.comparing(CreatureDefinition::id))
                    .orElseThrow(() -> GameTestSupport.failure("the roster has no ordinary dungeon creature"));

            // At 100 the promotion is certain. If lucky is not a Champion, the test fails rather
            // than measuring nothing.
            champions.set(100, level.getServer());
            DungeonMobEntity lucky = GameTestSupport.build(helper, ordinary, new BlockPos(3, 1, 3));
            joins(lucky);
            helper.assertTrue(ChampionHandler.isChampion(lucky),
                    ordinary.id() + " was not promoted at a hundred percent, so this test measures nothing");
            // The roll is lost at 0, then the same entity joins again at 100; the roll must not be
            // made again.
            champions.set(0, level.getServer());
            DungeonMobEntity plain = GameTestSupport.build(helper, ordinary, new BlockPos(8, 1, 3));
            joins(plain);
            champions.set(100, level.getServer());
            joins(plain);
            helper.assertFalse(ChampionHandler.isChampion(plain), "a creature that lost its roll won it on a second load");

            DungeonMobEntity quartermaster = GameTestSupport.build(helper,
                    CreatureRegistry.find("guild_quartermaster").orElseThrow(() ->
                            GameTestSupport.failure("the quartermaster is not registered")),
                    new BlockPos(3, 1, 8));
            joins(quartermaster);
            helper.assertFalse(ChampionHandler.isChampion(quartermaster), "a quartermaster was promoted to a Champion");

            DungeonMobEntity instructor = GameTestSupport.build(helper,
                    CreatureRegistry.find("guild_vanguard").orElseThrow(() ->
                            GameTestSupport.failure("guild_vanguard is not registered")),
                    new BlockPos(8, 1, 8));
            // The instructor is told apart by this persistent flag, not by its creature type.
            instructor.getPersistentData().putBoolean("slrdungeons_landmark_instructor", true);
            joins(instructor);
            helper.assertFalse(ChampionHandler.isChampion(instructor), "the Proving Yard's instructor was promoted to a Champion");
        } finally {
            champions.set(previous, level.getServer());
        }
        helper.succeed();
    }

    private static void joins(DungeonMobEntity creature) {
        // Fires the join handler directly with a new event, so the same entity can join twice
        // without being added to the world again.
        ChampionHandler.onEntityJoin(new EntityJoinLevelEvent(creature, creature.level()));
    }
}
