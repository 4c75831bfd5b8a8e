package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftItems;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.economy.HunterGold;
import fr.jallanor.slrdungeons.economy.SystemShop;
import fr.jallanor.slrdungeons.loot.star.StarDropHandler;
import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.registry.ModItems;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.solocraft.network.SololevelingModVariables;

/**
 * The economy, end to end, as a hunter meets it.
 *
 * <p>Whether a crystal that was picked up ends up in a hunter's balance and
 * not on the floor, whether the shop takes the price out of that balance and
 * hands the goods over, and whether a full bag or a dead hunter loses a prize.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class EconomyGameTests {

    /**
     * Holder of static tests only, so it is never instantiated.
     */
    private EconomyGameTests() {
    }

    /** Picking a crystal up pays for it, and the crystal never reaches the bag. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void pickingUpCrystalsPaysGoldAndRemovesThem(GameTestHelper helper) {
        ServerPlayer hunter =
                GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        Item crystal = SoloCraftItems.manaCrystal(DungeonRank.C);
        long before = HunterGold.balance(hunter);

        // Any lines already queued are thrown away first, so the count after the delay sees only
        // the lines from these two pickups.
        GameTestSupport.drainLines(hunter, true);
        // Conversion is switched on explicitly, because a fresh hunter keeps crystals by default
        // (the next test checks that).
        HunterGold.setAutoConvert(hunter, true);

        // Two separate piles, picked up one after the other.
        ItemEntity first = drop(helper, hunter, new ItemStack(crystal, 3));
        ItemEntity second = drop(helper, hunter, new ItemStack(crystal, 1));
        // playerTouch runs the pickup at once, without waiting for the hunter to walk over the
        // item.
        first.playerTouch(hunter);
        second.playerTouch(hunter);

        // The piles hold 3 + 1 = 4 crystals, so the balance must rise by exactly four times the C
        // value.
        long expected = before + 4L * SoloCraftItems.goldValue(DungeonRank.C);
        // This test does not go through finish, because part of it runs later. A failure here has
        // to release the hunter itself before rethrowing.
        try {
            helper.assertTrue(HunterGold.balance(hunter) == expected,
                    "four C crystals paid " + (HunterGold.balance(hunter) - before)
                            + " gold, expected " + (expected - before));
            helper.assertTrue(first.isRemoved() && second.isRemoved(),
                    "a converted crystal is still lying on the floor");
            helper.assertTrue(hunter.getInventory().countItem(crystal) == 0,
                    "a converted crystal went into the bag as well");
        } catch (RuntimeException | AssertionError problem) {
            GameTestSupport.release(hunter);
            throw problem;
        }

        // Both pickups are reported in a single gold line, not one per pile.
        helper.runAfterDelay(12L, () -> {
            try {
                List<Component> bar = GameTestSupport.drainLines(hunter, true);
                long lines = bar.stream()
                        .filter(line -> GameTestSupport.mentions(line, "message.slrdungeons.gold.gained"))
                        .count();
                helper.assertTrue(lines == 1L,
                        "two piles of crystals said " + lines + " lines, expected one");
            } finally {
                GameTestSupport.release(hunter);
            }
            // succeed is reached only if the count held. The finally has already released the
            // hunter either way.
            helper.succeed();
        });
    }

    /** With the toggle off a crystal is kept, and keeping it costs nothing. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void theToggleKeepsTheCrystals(GameTestHelper helper) {
        ServerPlayer hunter =
                GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
        Item crystal = SoloCraftItems.manaCrystal(DungeonRank.E);

        // A fresh hunter keeps them by default.
        helper.assertTrue(!HunterGold.autoConvert(hunter), "a fresh hunter should keep crystals by default");

        // This is set explicitly, so the rest of the test does not lean on the default checked
        // just above.
        HunterGold.setAutoConvert(hunter, false);
        long before = HunterGold.balance(hunter);
        drop(helper, hunter, new ItemStack(crystal, 2)).playerTouch(hunter);
        helper.assertTrue(HunterGold.balance(hunter) == before, "a kept crystal still paid gold");
        helper.assertTrue(hunter.getInventory().countItem(crystal) == 2,
                "the crystals were neither banked nor kept");

        // Flip it back and the same pickup is converted: the toggle is read at
        // pickup time.
        clear(hunter, crystal);
        HunterGold.setAutoConvert(hunter, true);
        drop(helper, hunter, new ItemStack(crystal, 2)).playerTouch(hunter);
        // before is still the starting balance, since the kept pair paid nothing, so two E
        // crystals must add 2 * goldValue(E).
        helper.assertTrue(HunterGold.balance(hunter) == before + 2L * SoloCraftItems.goldValue(DungeonRank.E),
                "switching the toggle back on did not pay");
        helper.assertTrue(hunter.getInventory().countItem(crystal) == 0,
                "a converted crystal went into the bag");
        }, hunter);
    }

    /**
     * The world rule turns the conversion off: a crystal picked up pays
     * nothing and lands in the bag.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_rules")
    public static void theWorldRuleTurnsTheConversionOff(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        GameRules.BooleanValue rule = level.getGameRules().getRule(SlrGameRules.MANA_TO_MONEY);
        // Game rules belong to the whole world. The old value is restored in the finally so later
        // tests see it unchanged. This test runs in its own batch, apart from the tests that need
        // conversion on.
        boolean previous = rule.get();
        ServerPlayer hunter =
                GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        try {
            rule.set(false, server);
            HunterGold.setAutoConvert(hunter, true);
            Item crystal = SoloCraftItems.manaCrystal(DungeonRank.B);
            long before = HunterGold.balance(hunter);
            drop(helper, hunter, new ItemStack(crystal, 1)).playerTouch(hunter);
            helper.assertTrue(HunterGold.balance(hunter) == before,
                    "the rule is off and a crystal still paid gold");
            helper.assertTrue(hunter.getInventory().countItem(crystal) == 1,
                    "the rule is off and the crystal did not reach the bag");
        } finally {
            rule.set(previous, server);
            GameTestSupport.release(hunter);
        }
        helper.succeed();
    }

    /** The shop takes the price, and what comes back is the goods. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void buyingPaysForTheGoods(GameTestHelper helper) {
        ServerPlayer hunter =
                GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
        // Rank is set before pricing, because priceFor takes the hunter and may read it.
        licence(hunter, "S");

        // The row is read back by id rather than assumed to be the first one
        // listed.
        SystemShop.Entry bread = SystemShop.byId("bread");
        helper.assertTrue(bread != null, "the shop no longer sells bread, which this test buys");
        long price = SystemShop.priceFor(hunter, bread);
        // Twice the price is credited so the purchase cannot fail for lack of gold. before is read
        // after the credit, so only the price should leave.
        HunterGold.credit(hunter, price * 2L);
        long before = HunterGold.balance(hunter);

        SystemShop.Result result = SystemShop.buy(hunter, "bread");

        helper.assertValueEqual(result, SystemShop.Result.BOUGHT, "buying bread with money in hand");
        helper.assertTrue(HunterGold.balance(hunter) == before - price,
                "bread cost " + (before - HunterGold.balance(hunter)) + " gold, expected " + price);
        // Eight is the size of the bread row's stack as this test expects it. Changing that row
        // means changing this number.
        helper.assertTrue(hunter.getInventory().countItem(Items.BREAD) == 8,
                "the bread did not arrive: " + hunter.getInventory().countItem(Items.BREAD));
        }, hunter);
    }

    /** Short of the price, nothing: no goods, no gold. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void buyingWithoutMoneyChangesNothing(GameTestHelper helper) {
        ServerPlayer hunter =
                GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
        licence(hunter, "S");

        SystemShop.Entry sword = SystemShop.byId("netherite_sword");
        helper.assertTrue(sword != null, "the shop no longer sells a netherite sword");
        long price = SystemShop.priceFor(hunter, sword);
        // The field is set directly to the nearest miss. For example, a price of 500 leaves 499.0,
        // exactly one gold short.
        GameTestSupport.soloCraft(hunter).golds = price - 1.0;
        long before = HunterGold.balance(hunter);

        SystemShop.Result result = SystemShop.buy(hunter, "netherite_sword");

        helper.assertValueEqual(result, SystemShop.Result.TOO_POOR, "buying a sword one gold short");
        helper.assertTrue(HunterGold.balance(hunter) == before, "a refused purchase took money");
        helper.assertTrue(hunter.getInventory().countItem(Items.NETHERITE_SWORD) == 0,
                "a refused purchase handed over the sword anyway");
        }, hunter);
    }

    /** A hunter below a row's rank is refused, however much gold they hold. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void buyingAboveYourRankIsRefused(GameTestHelper helper) {
        ServerPlayer hunter =
                GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
        licence(hunter, "E");
        // A million gold keeps money out of the way, so the only grounds for refusal left is the
        // rank.
        HunterGold.credit(hunter, 1_000_000L);
        long before = HunterGold.balance(hunter);

        SystemShop.Result result = SystemShop.buy(hunter, "netherite_sword");

        helper.assertValueEqual(result, SystemShop.Result.RANK_TOO_LOW,
                "an E-rank hunter buying an S-rank sword");
        helper.assertTrue(HunterGold.balance(hunter) == before, "a rank refusal took money");
        helper.assertTrue(hunter.getInventory().countItem(Items.NETHERITE_SWORD) == 0,
                "a rank refusal handed over the sword");

        // And a row that does not exist is unknown, not free.
        helper.assertValueEqual(SystemShop.buy(hunter, "no_such_row"), SystemShop.Result.UNKNOWN,
                "a row this build does not have");
        // An unknown row must leave the balance as it was, not just report UNKNOWN.
        helper.assertTrue(HunterGold.balance(hunter) == before, "an unknown row took money");
        }, hunter);
    }

    /**
     * A sigil that does not fit the bag waits rather than falling, and arrives
     * once the hunter makes room.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void aRewardWaitsForRoomInsteadOfFalling(GameTestHelper helper) {
        ServerPlayer hunter =
                GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        Item sigil = ModItems.RANK_SIGILS.get(DungeonRank.E).get();

        GameTestSupport.finish(helper, () -> {
        // Only the main item list is filled, with full stacks, so no slot there can take the
        // sigil.
        for (int slot = 0; slot < hunter.getInventory().items.size(); slot++) {
            hunter.getInventory().items.set(slot, new ItemStack(Items.COBBLESTONE, 64));
        }

        PendingRewards.give(hunter, new ItemStack(sigil));

        helper.assertTrue(PendingRewards.waiting(hunter) == 1,
                "A full bag's sigil is not waiting (" + PendingRewards.waiting(hunter) + " waiting)");
        // Anything dropped within 8 blocks of the hunter counts as having fallen.
        List<ItemEntity> floor = helper.getLevel().getEntitiesOfClass(
                ItemEntity.class, hunter.getBoundingBox().inflate(8.0));
        helper.assertTrue(floor.isEmpty(), "Something landed on the floor: " + floor);

        // Make room and the held prize is delivered.
        hunter.getInventory().items.set(0, ItemStack.EMPTY);
        PendingRewards.deliver(hunter);
        helper.assertTrue(PendingRewards.waiting(hunter) == 0, "The sigil is still waiting after room was made");
        helper.assertTrue(hunter.getInventory().items.get(0).is(sigil),
                "The sigil did not arrive in the freed slot");
        }, hunter);
    }

    /**
     * A prize earned by a hunter who has died waits rather than arriving.
     * Alive again, it is in the bag.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void aDeadHuntersRewardWaitsForThem(GameTestHelper helper) {
        ServerPlayer hunter =
                GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        Item sigil = ModItems.RANK_SIGILS.get(DungeonRank.E).get();
        GameTestSupport.finish(helper, () -> {
        // Health is saved so the hunter can be brought back to it below.
        float health = hunter.getHealth();
        // Zero health makes the hunter count as dead without going through a death and respawn.
        hunter.setHealth(0.0F);

        PendingRewards.give(hunter, new ItemStack(sigil));

        helper.assertTrue(PendingRewards.waiting(hunter) == 1,
                "A dead hunter's sigil is not waiting (" + PendingRewards.waiting(hunter) + " waiting)");
        helper.assertFalse(hunter.getInventory().contains(new ItemStack(sigil)),
                "The sigil went into a dead hunter's bag");

        // Still dead: nothing is delivered to a corpse.
        PendingRewards.deliver(hunter);
        helper.assertTrue(PendingRewards.waiting(hunter) == 1, "The sigil was handed to a dead hunter");

        // Alive again, the prize waiting for them arrives.
        hunter.setHealth(health);
        PendingRewards.deliver(hunter);
        helper.assertTrue(PendingRewards.waiting(hunter) == 0, "The sigil is still waiting for a living hunter");
        helper.assertTrue(hunter.getInventory().contains(new ItemStack(sigil)),
                "The sigil never reached the bag");
        }, hunter);
    }

    /**
     * Swarm crystals: a forty-ant wave pays about one crystal on average, and
     * an elite flier pays more often than an ant.
     */
    @GameTest(template = "gametest/platform")
    public static void aJejuWavePaysACrystalOrTwo(GameTestHelper helper) {
        // The seed fixes the rolls, so the averages below are the same on every run. The fliers
        // draw from the same stream after the ants, so the order of the two loops matters.
        RandomSource random = RandomSource.create(20260925L);

        int waves = 500;
        int crystals = 0;
        // 500 waves of 40 ants make 20,000 rolls at the normal tier.
        for (int ant = 0; ant < waves * 40; ant++) {
            crystals += StarDropHandler.rollSwarmCrystal(random, MobTier.NORMAL);
        }
        double perWave = crystals / (double) waves;
        // At one crystal in fifty, a 40-ant wave averages 40 / 50 = 0.8. The window from 0.5 to
        // 1.2 leaves room around that.
        helper.assertTrue(perWave > 0.5 && perWave < 1.2,
                "A forty-ant wave paid " + perWave + " S crystals on average, where one in fifty is 0.8");

        // An elite flier has to pay clearly more often than an ant.
        int fliers = 0;
        for (int flier = 0; flier < 20_000; flier++) {
            fliers += StarDropHandler.rollSwarmCrystal(random, MobTier.ELITE);
        }
        // The threshold is the ants' rate scaled to 20,000 rolls plus a fifth. If the ants paid
        // 400, the fliers must pay more than 480.
        helper.assertTrue(fliers > (double) crystals / (waves * 40) * 20_000 * 1.2,
                "The elite flier paid no more often than an ant (" + fliers + " in 20000)");
        helper.succeed();
    }

    /** The shop itself: every row a hunter can see is something they can have. */
    @GameTest(template = "gametest/platform")
    public static void everyRowSellsSomething(GameTestHelper helper) {
        List<SystemShop.Entry> all = SystemShop.all();
        helper.assertTrue(!all.isEmpty(), "the shop has no rows at all");
        for (SystemShop.Entry entry : all) {
            ItemStack goods = entry.goods().get();
            // An empty stack and an air stack are both treated as selling nothing.
            helper.assertTrue(!goods.isEmpty() && goods.getItem() != Items.AIR,
                    entry.id() + " sells nothing");
            helper.assertTrue(entry.price() > 0, entry.id() + " is free");
            // The catalogued price and the shelf price agree at 100%.
            helper.assertTrue(SystemShop.priceAt(entry, 100) == entry.price(),
                    entry.id() + " does not cost its own price at 100%");
            // Half price must still cost something. A row priced 1 comes to 0.5 at 50% and must
            // not round down to 0.
            helper.assertTrue(SystemShop.priceAt(entry, 50) >= 1L,
                    entry.id() + " is free at half price");
        }
        // Every category must have at least one row, so no shop page opens empty.
        for (SystemShop.Category category : SystemShop.Category.values()) {
            helper.assertTrue(!SystemShop.of(category).isEmpty(), category + " is an empty page");
        }
        helper.succeed();
    }

    // --- helpers ------------------------------------------------------------

    private static void licence(ServerPlayer hunter, String rank) {
        SololevelingModVariables.PlayerVariables variables = GameTestSupport.soloCraft(hunter);
        // Ranks are written as their plain letters, as in "S" and "E".
        variables.ranking = rank;
    }

    /** Drops a stack on the spot the player is standing, ready to touch. */
    private static ItemEntity drop(GameTestHelper helper, ServerPlayer hunter, ItemStack stack) {
        ServerLevel level = helper.getLevel();
        Vec3 at = hunter.position();
        ItemEntity entity = new ItemEntity(level, at.x, at.y, at.z, stack);
        // The pickup delay is cleared so playerTouch is not turned away straight after the drop.
        entity.setNoPickUpDelay();
        // The item is added as a live entity, so isRemoved after the touch shows whether the
        // pickup consumed it.
        level.addFreshEntity(entity);
        return entity;
    }

    /** Removes every stack of an item, so a test never watches a leftover one. */
    private static void clear(ServerPlayer hunter, Item item) {
        // getContainerSize covers every slot, not just the main list.
        for (int slot = 0; slot < hunter.getInventory().getContainerSize(); slot++) {
            if (hunter.getInventory().getItem(slot).is(item)) {
                hunter.getInventory().setItem(slot, ItemStack.EMPTY);
            }
        }
    }
}
