/*
 * Game tests for the hunter items, in two stages: a registration check on ids, signal list, stack
 * sizes and rarity, then server-side behaviour driven on mock hunters. Each behaviour test builds
 * its players with GameTestSupport.mockHunter. It then hands a block and those players to
 * GameTestSupport.finish, and inside that block it writes SoloCraft player variables directly
 * before calling the item or helper under test. Refusals are checked by asserting that the stack
 * count, mana, XP or position is unchanged afterwards. The two tests outside the
 * slrdungeons_players batch call helper.succeed themselves; the others leave completion to
 * GameTestSupport.finish.
 */
package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.loot.hunter.GoldenKeyItem;
import fr.jallanor.slrdungeons.loot.hunter.HiddenPlaces;
import fr.jallanor.slrdungeons.loot.hunter.HunterItemDrops;
import fr.jallanor.slrdungeons.loot.hunter.HunterItemRules;
import fr.jallanor.slrdungeons.loot.hunter.HunterItemSignals;
import fr.jallanor.slrdungeons.loot.hunter.MapFragmentItem;
import fr.jallanor.slrdungeons.loot.hunter.Relic;
import fr.jallanor.slrdungeons.loot.hunter.RelicHandler;
import fr.jallanor.slrdungeons.loot.hunter.RelicItem;
import fr.jallanor.slrdungeons.loot.upgrade.ItemUpgrades;
import fr.jallanor.slrdungeons.loot.upgrade.UpgradeRules;
import fr.jallanor.slrdungeons.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.solocraft.api.skill.AbilityExecutor;
import net.solocraft.api.skill.HunterAbilityRegistry;
import net.solocraft.network.SololevelingModVariables;

/**
 * Contract of the hunter items.
 *
 * <p>Two groups:</p>
 * <ul>
 *   <li><b>Registration contract</b> - the items exist under their ids, carry their
 *       signal lists and their stack sizes.</li>
 *   <li><b>Server behaviours</b> - usable items are driven server-side, with the player
 *       state set directly, and each refusal is checked to leave what it was given with.</li>
 * </ul>
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class NewItemsGameTests {

    /** Item paths every hunter item must be registered and signalled under. */
    private static final List<String> CONTRACT = List.of(
            "mana_draught", "return_scroll", "awakening_stone", "golden_key",
            "relic_ember_heart", "relic_frost_eye", "relic_iron_will", "relic_hunters_eye",
            "gate_essence", "sealed_letter", "map_fragment", "strange_crystal");

    /**
     * Only static test methods live here, so the constructor is private and no instance is ever
     * made.
     */
    private NewItemsGameTests() {
    }

    /**
     * BuiltInRegistries.ITEM is a defaulted registry, so an unknown id comes back as Items.AIR
     * rather than null; that is why registration is tested against AIR.
     */
    @GameTest(template = "gametest/platform")
    public static void everyContractItemIsRegistered(GameTestHelper helper) {
        // Each path must pass two checks, being in the item registry and in
        // HunterItemSignals.TRACKED, so adding an entry to CONTRACT means wiring both sides.
        for (String path : CONTRACT) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("slrdungeons", path);
            Item item = BuiltInRegistries.ITEM.get(id);
            helper.assertTrue(item != Items.AIR, id + " is not registered");
            helper.assertTrue(HunterItemSignals.TRACKED.contains(path), id + " is not signalled");
        }
        // Looping over Relic.values() means any new relic constant is held to the single-stack,
        // epic-rarity rule without editing this test.
        for (Relic relic : Relic.values()) {
            ItemStack stack = new ItemStack(ModItems.relic(relic));
            helper.assertTrue(stack.getMaxStackSize() == 1, relic + " stacks");
            helper.assertTrue(stack.getRarity() == Rarity.EPIC, relic + " is not epic");
        }
        // The sealed letter must not stack, while the map fragment must stack to exactly 3; either
        // size changing fails the test.
        helper.assertTrue(new ItemStack(ModItems.SEALED_LETTER.get()).getMaxStackSize() == 1,
                "the sealed letter stacks");
        helper.assertTrue(new ItemStack(ModItems.MAP_FRAGMENT.get()).getMaxStackSize() == 3,
                "a map fragment does not stack to 3");
        // No finish helper wraps this test, so it has to succeed explicitly once every assertion
        // has passed.
        helper.succeed();
    }

    // --- The draught, through SoloCraft's synced mana pool -----------------

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void manaDraughtFillsTheBarAndIsKeptWhenItWouldDoNothing(GameTestHelper helper) {
        // A survival-mode mock hunter at HUNTER_SPOT; survival matters because item use is
        // expected to spend stacks.
        ServerPlayer hunter = GameTestSupport.mockHunter(
                helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        // The player is passed to finish along with the block, as in every player test here.
        GameTestSupport.finish(helper, () -> {
            SololevelingModVariables.PlayerVariables vars = GameTestSupport.soloCraft(hunter);
            // A positive maximum is needed: with a maximum of 0, the "full" and "empty" cases
            // below would be the same state and prove nothing.
            double maximum = SoloCraftCompat.getMaximumMana(hunter);
            helper.assertTrue(maximum > 0,
                    "the mock hunter has no mana pool to fill (" + maximum + ")");

            // The count assertions read this object, so they rely on the item's use shrinking the
            // very stack placed in the main hand.
            ItemStack draughts = new ItemStack(ModItems.MANA_DRAUGHT.get(), 3);
            hunter.setItemInHand(InteractionHand.MAIN_HAND, draughts);

            // A full bar keeps the draught - using it would spend it for nothing.
            vars.MP = maximum;
            // First case: MP equals the maximum, so the draught must be refused and the count
            // stays 3.
            ModItems.MANA_DRAUGHT.get().use(hunter.serverLevel(), hunter, InteractionHand.MAIN_HAND);
            helper.assertTrue(draughts.getCount() == 3, "a full hunter drank a draught");

            // An empty one drinks it, and the bar moves to the draught's share.
            vars.MP = 0.0;
            // Second case: MP at 0, so one draught is spent (3 to 2).
            ModItems.MANA_DRAUGHT.get().use(hunter.serverLevel(), hunter, InteractionHand.MAIN_HAND);
            helper.assertTrue(draughts.getCount() == 2, "an empty hunter could not drink");
            // Starting from 0, the bar should land on the restored share capped at the pool; for
            // example, if manaRestored(100) returned 150 the expected value is min(100, 150) =
            // 100.
            double expected = Math.min(maximum, HunterItemRules.manaRestored(maximum));
            // A small tolerance is used because MP is a double computed from a share of the
            // maximum.
            helper.assertTrue(Math.abs(vars.MP - expected) < 0.01,
                    "restored " + vars.MP + " mana, expected " + expected);
            helper.assertTrue(vars.MP <= maximum, "the draught overfilled the pool");

            // Straight after, the cooldown keeps the next draught.
            vars.MP = 0.0;
            ModItems.MANA_DRAUGHT.get().use(hunter.serverLevel(), hunter, InteractionHand.MAIN_HAND);
            helper.assertTrue(draughts.getCount() == 2, "the cooldown did not keep the second draught");
            helper.assertTrue(vars.MP == 0.0, "the cooldown still restored mana");
        }, hunter);
    }

    // --- The scroll refuses outside a gate ---------------------------------

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void returnScrollRefusesOutsideAGate(GameTestHelper helper) {
        // The test platform itself is used as the place outside any gate.
        ServerPlayer hunter = GameTestSupport.mockHunter(
                helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            ItemStack scroll = new ItemStack(ModItems.RETURN_SCROLL.get());
            hunter.setItemInHand(InteractionHand.MAIN_HAND, scroll);
            // The position is captured before use so that any teleport, even a small one, shows up
            // in the exact equality check below.
            Vec3 before = hunter.position();

            // The result of use is read rather than just the side effects, because a refusal must
            // report FAIL.
            InteractionResult result = ModItems.RETURN_SCROLL.get()
                    .use(hunter.serverLevel(), hunter, InteractionHand.MAIN_HAND).getResult();
            helper.assertTrue(result == InteractionResult.FAIL, "the scroll did not refuse: " + result);
            // A refusal must not start the item's use animation; isUsingItem catches a scroll that
            // began reading even though it was not spent.
            helper.assertTrue(!hunter.isUsingItem(), "the scroll started reading outside a gate");
            helper.assertTrue(scroll.getCount() == 1, "a refused scroll was spent");
            // Both the level identity and the exact position are compared, so a move to another
            // dimension is caught as well as a move within the test level.
            helper.assertTrue(hunter.level() == helper.getLevel() && hunter.position().equals(before),
                    "a refused scroll moved the hunter");
        }, hunter);
    }

    // --- Pure rules the items rest on --------------------------------------

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void combatClockRemembersTheLastBlow(GameTestHelper helper) {
        // The order of the two assertions matters: the negative check needs a hunter with no
        // recorded blow yet.
        ServerPlayer hunter = GameTestSupport.mockHunter(
                helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            // The window argument of 200 is passed in the same unit foughtWithin uses; a fresh
            // hunter must fall outside it.
            helper.assertTrue(!HunterItemSignals.foughtWithin(hunter, 200),
                    "a fresh hunter counts as fighting");
            // markFight records the blow that the next foughtWithin call must see.
            HunterItemSignals.markFight(hunter);
            helper.assertTrue(HunterItemSignals.foughtWithin(hunter, 200),
                    "a blow just now does not count as fighting");
        }, hunter);
    }

    /**
     * Two separate hunters at different spots keep the capped state from touching the low-level
     * hunter.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void awakeningStonePaysBelowTheCapAndRefusesAtIt(GameTestHelper helper) {
        ServerPlayer low = GameTestSupport.mockHunter(
                helper, GameType.SURVIVAL, GameTestSupport.SPOTS[0]);
        ServerPlayer capped = GameTestSupport.mockHunter(
                helper, GameType.SURVIVAL, GameTestSupport.SPOTS[3]);
        GameTestSupport.finish(helper, () -> {
            SololevelingModVariables.PlayerVariables lowVars = GameTestSupport.soloCraft(low);
            // All four variables are pinned so that the outcome does not depend on the mock
            // hunter's defaults; Level 20 with Xp 0 is the below-cap case.
            lowVars.Player = true;
            lowVars.systemReleased = false;
            lowVars.Level = 20;
            lowVars.Xp = 0;
            ItemStack stones = new ItemStack(ModItems.AWAKENING_STONE.get(), 2);
            low.setItemInHand(InteractionHand.MAIN_HAND, stones);

            // Two stones are held so that spending one leaves a count of 1, distinguishing "spent"
            // from "stack removed".
            ModItems.AWAKENING_STONE.get().use(low.serverLevel(), low, InteractionHand.MAIN_HAND);
            helper.assertTrue(stones.getCount() == 1, "the stone was not spent below the cap");
            // Either a positive XP or a level above 20 is accepted, since the payout may cause a
            // level-up.
            helper.assertTrue(lowVars.Xp > 0 || lowVars.Level > 20, "the stone paid no XP");

            // Only check the refusal when the world has a level cap.
            int cap = SoloCraftCompat.levelCap(helper.getLevel());
            if (cap > 0) {
                SololevelingModVariables.PlayerVariables capVars = GameTestSupport.soloCraft(capped);
                capVars.Player = true;
                capVars.systemReleased = false;
                // Level is set exactly to the cap with Xp 0, so any payout shows as Xp above 0 or
                // Level moving off the cap.
                capVars.Level = cap;
                capVars.Xp = 0;
                ItemStack kept = new ItemStack(ModItems.AWAKENING_STONE.get(), 1);
                capped.setItemInHand(InteractionHand.MAIN_HAND, kept);

                ModItems.AWAKENING_STONE.get().use(capped.serverLevel(), capped, InteractionHand.MAIN_HAND);
                helper.assertTrue(kept.getCount() == 1, "a capped hunter spent a stone");
                // Both fields are checked, since a refused stone must neither add XP nor change
                // the level.
                helper.assertTrue(capVars.Xp == 0 && capVars.Level == cap,
                        "a capped hunter was paid XP");
            }
        }, low, capped);
    }

    // --- Relics through the cache the attribute mixin reads ----------------

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void relicsDoNotStackAndLeaveWithTheBag(GameTestHelper helper) {
        // This hunter's inventory is filled and cleared inside the block, with RelicHandler
        // refreshed after each change.
        ServerPlayer hunter = GameTestSupport.mockHunter(
                helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            ResourceLocation healthId = ResourceLocation.fromNamespaceAndPath(
                    "slrdungeons", "relic_iron_will_health");
            // Two separate stacks are added; relics have a max stack size of 1, so they take two
            // slots and test deduplication rather than stack counting.
            hunter.getInventory().add(new ItemStack(ModItems.relic(Relic.IRON_WILL)));
            hunter.getInventory().add(new ItemStack(ModItems.relic(Relic.IRON_WILL)));
            // refresh must run after each inventory change, because both the attribute modifier
            // and the carries cache are rebuilt only there.
            RelicHandler.refresh(hunter);

            // Two Iron Wills still give one modifier worth two hearts.
            AttributeModifier health = hunter.getAttribute(Attributes.MAX_HEALTH).getModifier(healthId);
            helper.assertTrue(health != null, "Iron Will gave no health");
            // An amount of 4 health (two hearts) with two relics shows that duplicates are not
            // summed; a doubled value would be 8.
            helper.assertTrue(Math.abs(health.amount() - 4) < 1.0e-4,
                    "two Iron Wills gave " + health.amount() + " health");
            helper.assertTrue(RelicHandler.carries(hunter, Relic.IRON_WILL), "the cache does not know the relic");

            // Once the bag is empty, the modifier and the cache entry go.
            hunter.getInventory().clearContent();
            RelicHandler.refresh(hunter);
            helper.assertTrue(hunter.getAttribute(Attributes.MAX_HEALTH).getModifier(healthId) == null,
                    "Iron Will's health stayed after the relic left");
            helper.assertTrue(!RelicHandler.carries(hunter, Relic.IRON_WILL), "the cache kept a relic that left");
        }, hunter);
    }

    // --- Upgrades: a number on the item, a value off the slope -------------

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void anUpgradeDoesWhatTheForgeSays(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(
                helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            ResourceLocation healthId = ResourceLocation.fromNamespaceAndPath(
                    "slrdungeons", "relic_iron_will_health");
            ItemStack plain = new ItemStack(ModItems.relic(Relic.IRON_WILL));
            ItemStack raised = new ItemStack(ModItems.relic(Relic.IRON_WILL));
            // Copies are added to the inventory, so the raised stack checked below for name and
            // tooltip is never moved or changed by the inventory.
            ItemUpgrades.setLevel(raised, 10);
            hunter.getInventory().add(plain.copy());
            hunter.getInventory().add(raised.copy());
            // With a plain and a +10 relic carried, refresh must pick the stronger one rather than
            // combining them.
            RelicHandler.refresh(hunter);

            // The upgraded relic dominates - one modifier, one number, the strong one.
            double power = UpgradeRules.power(10, 1.0);
            helper.assertTrue(Math.abs(RelicHandler.power(hunter, Relic.IRON_WILL) - power) < 1.0e-4,
                    "the carried Iron Will's power is " + RelicHandler.power(hunter, Relic.IRON_WILL)
                            + ", not " + power);
            AttributeModifier health = hunter.getAttribute(Attributes.MAX_HEALTH).getModifier(healthId);
            // The base of 4 health is scaled by the power; a power of 1.0 would give back the
            // plain relic's 4.
            double expected = 4.0 * power;
            helper.assertTrue(health != null && Math.abs(health.amount() - expected) < 1.0e-4,
                    "a +10 Iron Will gave " + (health == null ? "no" : String.valueOf(health.amount()))
                            + " health, not " + expected);

            // The grade speaks on the item - in the name, and in the tooltip.
            helper.assertTrue(raised.getHoverName().getString().contains("+10"),
                    "a +10 relic's name does not say so: " + raised.getHoverName().getString());
            List<Component> tooltip = new ArrayList<>();
            // TooltipContext.EMPTY supplies no level, so the upgrade line must not depend on world
            // context.
            raised.getItem().appendHoverText(raised, Item.TooltipContext.EMPTY, tooltip, TooltipFlag.NORMAL);
            // The line is matched by translation key through GameTestSupport.mentions rather than
            // by rendered text.
            helper.assertTrue(tooltip.stream()
                            .anyMatch(line -> GameTestSupport.mentions(line, "tooltip.slrdungeons.upgrade.line")),
                    "a +10 relic's tooltip does not show its upgrade");

            // The Divine Blade's strike reads its upgrade.
            ItemStack blade = new ItemStack(ModItems.DIVINE_BLADE.get());
            // The blade is held in the main hand so that the player-attack damage source built
            // next has a +10 blade behind it.
            ItemUpgrades.setLevel(blade, 10);
            hunter.setItemInHand(InteractionHand.MAIN_HAND, blade);
            // bladePower returns a float, so the comparison with the double expected value uses
            // the same 1e-4 tolerance.
            float bladePower = ItemUpgrades.bladePower(hunter.damageSources().playerAttack(hunter));
            double bladeExpected = UpgradeRules.power(10, 0.5);
            helper.assertTrue(Math.abs(bladePower - bladeExpected) < 1.0e-4,
                    "a +10 Divine Blade strikes at " + bladePower + ", not " + bladeExpected);

            // Cleanup clears the inventory and refreshes, so no relic modifier is left on the
            // hunter after the test.
            hunter.getInventory().clearContent();
            RelicHandler.refresh(hunter);
        }, hunter);
    }

    // --- Quests and the hunter's hand --------------------------------------

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void aFindIsNotedOnce(GameTestHelper helper) {
        // noteFound is checked twice on the same id: the first call must report new, and any
        // repeat must report already seen.
        ServerPlayer hunter = GameTestSupport.mockHunter(
                helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            // The id as the signal computes it.
            String id = HunterItemSignals.idOf(ModItems.STRANGE_CRYSTAL.get());
            // The signal subject is the full namespaced item id, not the bare path listed in
            // CONTRACT.
            helper.assertTrue("slrdungeons:strange_crystal".equals(id), "the signal subject is " + id);
            helper.assertTrue(HunterItemSignals.noteFound(hunter, id), "the first find was not new");
            helper.assertTrue(!HunterItemSignals.noteFound(hunter, id), "the second find was new again");
        }, hunter);
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void aGoldenKeyTurnsOnce(GameTestHelper helper) {
        // One key is added, so exactly one takeOne may succeed; a second success would mean the
        // key was not removed.
        ServerPlayer hunter = GameTestSupport.mockHunter(
                helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            hunter.getInventory().add(new ItemStack(ModItems.GOLDEN_KEY.get()));
            // carries is checked before turning, so a failure separates "not seen" from "not
            // consumed".
            helper.assertTrue(GoldenKeyItem.carries(hunter), "the key is not seen");
            helper.assertTrue(GoldenKeyItem.takeOne(hunter), "the key did not turn");
            helper.assertTrue(!GoldenKeyItem.takeOne(hunter), "one key turned twice");
        }, hunter);
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void aMapPointsAtOneStablePlace(GameTestHelper helper) {
        // follow is called twice and compared with pinned, so the first reading must store the
        // place and later readings must reuse it.
        ServerPlayer hunter = GameTestSupport.mockHunter(
                helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            HiddenPlaces.Place first = MapFragmentItem.follow(hunter);
            HiddenPlaces.Place again = MapFragmentItem.follow(hunter);
            helper.assertTrue(first.equals(again), "the map moved between readings: " + first + " " + again);
            helper.assertTrue(first.equals(MapFragmentItem.pinned(hunter)), "the place was not pinned");

            // The place lies in a ring around the world spawn.
            BlockPos spawn = hunter.getServer().overworld().getSharedSpawnPos();
            double dx = first.x() - spawn.getX();
            double dz = first.z() - spawn.getZ();
            double distance = Math.sqrt(dx * dx + dz * dz);
            // The accepted band is 399 to 1201 blocks inclusive.
            helper.assertTrue(distance >= 399 && distance <= 1201,
                    "the place is " + distance + " blocks from spawn");
        }, hunter);
    }

    // --- The rolls behind the signals --------------------------------------

    @GameTest(template = "gametest/platform")
    public static void dropsFollowTierAndRank(GameTestHelper helper) {
        // A fixed seed makes the 200 rolls the same on every run, so a failure can be reproduced.
        RandomSource random = RandomSource.create(20260915L);
        for (int i = 0; i < 200; i++) {
            // A NORMAL-tier creature must drop nothing, even with rank GOD and the last flag on.
            helper.assertTrue(HunterItemDrops.roll(random, MobTier.NORMAL, DungeonRank.GOD, true).isEmpty(),
                    "an ordinary creature dropped something");
            // The S-rank boss drop must contain a gate essence stack whose count is exactly
            // essenceFor(S), not merely some essence.
            List<ItemStack> boss = HunterItemDrops.roll(random, MobTier.BOSS, DungeonRank.S, true);
            helper.assertTrue(boss.stream()
                            .anyMatch(stack -> stack.is(ModItems.GATE_ESSENCE.get())
                                    && stack.getCount() == HunterItemRules.essenceFor(DungeonRank.S)),
                    "an S-rank boss did not leave its essence");
            // Over all 200 iterations, no E-rank boss roll may include any RelicItem.
            helper.assertTrue(HunterItemDrops.roll(random, MobTier.BOSS, DungeonRank.E, true).stream()
                            .noneMatch(stack -> stack.getItem() instanceof RelicItem),
                    "an E-rank boss dropped a relic");
            // With the last argument false, essence must be absent even for an S-rank boss.
            helper.assertTrue(HunterItemDrops.roll(random, MobTier.BOSS, DungeonRank.S, false).stream()
                            .noneMatch(stack -> stack.is(ModItems.GATE_ESSENCE.get())),
                    "essence dropped with materials switched off");
        }
        // This test has no finish helper either, so it succeeds explicitly after the loop.
        helper.succeed();
    }

    /** Shadow Step with nothing in sight stops short of a wall, and still steps over open ground. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void aShadowStepStopsAtAWall(GameTestHelper helper) {
        // The same level is used for placing the wall blocks and for the collision checks.
        ServerLevel level = helper.getLevel();
        // One above HUNTER_SPOT: the first block of air over the floor.
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT.above());
        Vec3 start = hunter.position();
        // A wall two blocks high, three blocks ahead along +z, which a yaw of 0 faces.
        BlockPos wall = helper.absolutePos(GameTestSupport.HUNTER_SPOT.offset(0, 1, 3));
        // The ability is fetched from the SoloCraft registry by its id; it is executed here with a
        // supplier of this hunter.
        AbilityExecutor step = HunterAbilityRegistry.get(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "shadow_step")).executor();
        GameTestSupport.finish(helper, () -> {
            // Flag 3 applies the block change with neighbour updates and a client sync.
            level.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(wall.above(), Blocks.STONE.defaultBlockState(), 3);
            // The finally block removes the wall even when the assertion throws, so the
            // open-ground half and later tests start on clear ground.
            try {
                // Yaw 0 and pitch 0 face straight along +z at the wall.
                hunter.moveTo(start.x, start.y, start.z, 0.0F, 0.0F);
                step.execute(() -> hunter);
                // Ending below the wall's z and without collision means the hunter stopped short,
                // neither passing through nor sticking inside the wall.
                helper.assertTrue(hunter.getZ() < wall.getZ() && level.noCollision(hunter),
                        "a Shadow Step at a wall ended at " + hunter.position() + ", past or in the wall at " + wall);
            } finally {
                level.setBlock(wall, Blocks.AIR.defaultBlockState(), 3);
                level.setBlock(wall.above(), Blocks.AIR.defaultBlockState(), 3);
            }
            // Looking down across open ground, the step lands on the ground ahead.
            hunter.moveTo(start.x, start.y, start.z, 180.0F, 30.0F);
            step.execute(() -> hunter);
            // Moving more than one block toward -z, while landing in free space, shows that the
            // step still travels over open ground.
            helper.assertTrue(hunter.getZ() < start.z - 1.0 && level.noCollision(hunter),
                    "a Shadow Step looking down ended at " + hunter.position() + " from " + start);
        }, hunter);
    }
}
