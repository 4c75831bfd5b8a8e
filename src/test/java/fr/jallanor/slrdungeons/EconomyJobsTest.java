/*
 * Tests the hunter economy end to end on the test host: crystal drops, exchange of crystals up a
 * rank, gold paid for picked-up crystals, the System shop, the market and the Quartermaster. Some
 * tests type commands as Dev, others send mod packets through TestHost.toServer or post
 * interaction events directly. Most tests clear the player's inventory at the start and end, so
 * item counts can be compared as exact numbers.
 */
package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftItems;
import fr.jallanor.slrdungeons.economy.HunterGold;
import fr.jallanor.slrdungeons.economy.SystemShop;
import fr.jallanor.slrdungeons.loot.star.StarExchange;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.registry.ModItems;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Crystals, gold and trade: drops, exchange, pickup conversion, System shop, market, Quartermaster. */
class EconomyJobsTest {

    /** A boss felled by a hunter always drops mana crystals of its rank. */
    @Test
    void crystalDrops() {
        Item crystal = SoloCraftItems.manaCrystal(DungeonRank.E);
        // Counts the crystals already lying around first, so drops left by earlier tests cannot
        // make the check pass.
        int before = crystalsOnTheGround(crystal);
        // The test expects this boss, killed as a player, to drop E-rank crystals.
        QuestJobsTest.killAsPlayer(QuestJobsTest.summon("goblin_chieftain_gruk", 5));
        assertTrue(crystalsOnTheGround(crystal) > before, "E-rank crystals dropped");
        // Discards every item entity in the level afterwards, not only the crystals.
        clearDrops();
    }

    /** Crystals of a rank are exchanged for the next rank at its cost; too few are refused. */
    @Test
    void starExchange() {
        ServerPlayer player = TestHost.player();
        player.getInventory().clearContent();
        Item e = SoloCraftItems.manaCrystal(DungeonRank.E);
        Item d = SoloCraftItems.manaCrystal(DungeonRank.D);
        // Exactly one exchange's worth is given. Afterwards one D crystal and no E crystals must
        // remain, so the second exchange must be refused as short.
        int cost = StarExchange.conversionCost(DungeonRank.E).orElseThrow();
        player.getInventory().add(new ItemStack(e, cost));
        assertTrue(TestHost.keys("/slrdungeons exchange e").contains("commands.slrdungeons.exchange_done"));
        assertEquals(1, player.getInventory().countItem(d));
        assertEquals(0, player.getInventory().countItem(e));
        assertTrue(TestHost.keys("/slrdungeons exchange e").contains("commands.slrdungeons.exchange_short"));
        player.getInventory().clearContent();
    }

    /** With auto-convert on a picked-up crystal pays gold and vanishes; with it off it is kept. */
    @Test
    void hunterGoldPickup() {
        ServerPlayer player = TestHost.player();
        player.getInventory().clearContent();
        Item crystal = SoloCraftItems.manaCrystal(DungeonRank.C);
        TestHost.type("/slrdungeons autoconvert on");
        long before = HunterGold.balance(player);
        ItemEntity pile = dropAt(player, new ItemStack(crystal, 3));
        // Pickup is triggered by calling playerTouch directly, instead of waiting for the pile to
        // reach the player.
        pile.playerTouch(player);
        // Gold is credited per crystal, so three C crystals pay 3 × goldValue(C). The 3L keeps the
        // product a long, matching the balance type.
        assertEquals(before + 3L * SoloCraftItems.goldValue(DungeonRank.C), HunterGold.balance(player));
        assertTrue(pile.isRemoved());
        assertEquals(0, player.getInventory().countItem(crystal));
        TestHost.type("/slrdungeons autoconvert off");
        dropAt(player, new ItemStack(crystal, 2)).playerTouch(player);
        assertEquals(2, player.getInventory().countItem(crystal), "kept when auto-convert is off");
        assertEquals(before + 3L * SoloCraftItems.goldValue(DungeonRank.C), HunterGold.balance(player));
        player.getInventory().clearContent();
    }

    /** A shop purchase from the screen debits the price and delivers; without gold nothing moves. */
    @Test
    void systemShop() {
        ServerPlayer player = TestHost.player();
        player.getInventory().clearContent();
        SystemShop.Entry bread = SystemShop.byId("bread");
        // The price is read per player before the balance is emptied. Exactly that amount is
        // credited later, so a successful buy must leave zero gold.
        long price = SystemShop.priceFor(player, bread);
        HunterGold.debit(player, HunterGold.balance(player));
        TestHost.ticks(20);
        // toServer returns the payloads sent back, which lets the test show that a refused
        // purchase still answers with a ShopState.
        List<CustomPacketPayload> sent = TestHost.toServer(new ModNetwork.ShopBuy("bread"));
        assertEquals(0, player.getInventory().countItem(Items.BREAD), "no gold, no bread");
        assertTrue(sent.stream().anyMatch(p -> p instanceof ModNetwork.ShopState), "the shop state follows: " + sent);
        HunterGold.credit(player, price);
        TestHost.ticks(20);
        TestHost.toServer(new ModNetwork.ShopBuy("bread"));
        assertTrue(player.getInventory().countItem(Items.BREAD) > 0, "bread delivered");
        assertEquals(0L, HunterGold.balance(player));
        player.getInventory().clearContent();
    }

    /** The market buys a held dungeon material for crystals and refuses what it does not take. */
    @Test
    void hunterMarket() {
        ServerPlayer player = TestHost.player();
        player.getInventory().clearContent();
        player.getInventory().selected = 0;
        // Slot 0 is selected and given two void shards, because the sell command works on the held
        // stack.
        player.getInventory().setItem(0, new ItemStack(ModItems.VOID_SHARD.get(), 2));
        assertTrue(TestHost.keys("/slrdungeons market sell").contains("message.slrdungeons.market.sold"));
        // Each void shard is expected to fetch one C-rank crystal: two shards in, two crystals
        // out.
        assertEquals(2, player.getInventory().countItem(SoloCraftItems.manaCrystal(DungeonRank.C)));
        assertEquals(0, player.getInventory().countItem(ModItems.VOID_SHARD.get()));
        player.getInventory().setItem(0, new ItemStack(Items.COBBLESTONE));
        assertTrue(TestHost.keys("/slrdungeons market sell").contains("message.slrdungeons.market.refused"));
        player.getInventory().clearContent();
    }

    /** Clicking the Quartermaster opens the counter; a trade there needs the crystals and pays the goods. */
    @Test
    void quartermasterTrade() {
        ServerPlayer player = TestHost.player();
        player.getInventory().clearContent();
        LivingEntity trader = QuestJobsTest.summon("guild_quartermaster", 2);
        List<CustomPacketPayload> sent = new java.util.ArrayList<>();
        java.util.function.BiConsumer<net.minecraft.network.protocol.PacketFlow, CustomPacketPayload> observer =
                (flow, payload) -> sent.add(payload);
        // The observer records every custom payload NeoForge sends while the interaction event is
        // posted. It is removed in finally so it stops collecting.
        net.neoforged.neoforge.network.registration.NetworkRegistry.addObserver(observer);
        try {
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, trader));
        } finally {
            net.neoforged.neoforge.network.registration.NetworkRegistry.removeObserver(observer);
        }
        assertTrue(sent.stream().anyMatch(p -> p instanceof ModNetwork.OpenTrade), sent.toString());

        fr.jallanor.slrdungeons.trade.TradeOffer offer = fr.jallanor.slrdungeons.trade.TradeOffer.byId("beast_fang");
        TestHost.ticks(20);
        // The first attempt is made with none of the offer's cost in the inventory, so no fang may
        // arrive.
        TestHost.toServer(new ModNetwork.Trade("beast_fang", true));
        assertEquals(0, player.getInventory().countItem(ModItems.BEAST_FANG.get()), "too poor: nothing bought");
        // Exactly the cost stack is added, so a successful trade must leave none of that item.
        player.getInventory().add(offer.cost());
        TestHost.ticks(20);
        TestHost.toServer(new ModNetwork.Trade("beast_fang", true));
        assertEquals(offer.goods().getCount(), player.getInventory().countItem(ModItems.BEAST_FANG.get()));
        assertEquals(0, player.getInventory().countItem(offer.cost().getItem()), "the price was taken");
        trader.discard();
        player.getInventory().clearContent();
    }

    /**
     * Creates a loose stack at the player's position with no pickup delay, so playerTouch can
     * collect it at once.
     */
    private static ItemEntity dropAt(ServerPlayer player, ItemStack stack) {
        ItemEntity item = new ItemEntity(TestHost.level(), player.getX(), player.getY(), player.getZ(), stack);
        item.setNoPickUpDelay();
        TestHost.level().addFreshEntity(item);
        return item;
    }

    /**
     * Sums stack sizes, not entities: two piles of 3 and 2 crystals count as 5. Dead piles are
     * skipped through isAlive.
     */
    private static int crystalsOnTheGround(Item crystal) {
        int count = 0;
        for (Entity entity : TestHost.level().getAllEntities()) {
            if (entity instanceof ItemEntity item && item.isAlive() && item.getItem().is(crystal)) {
                count += item.getItem().getCount();
            }
        }
        return count;
    }

    /**
     * Discards every item entity in the level, whatever it holds.
     */
    private static void clearDrops() {
        for (Entity entity : TestHost.level().getAllEntities()) {
            if (entity instanceof ItemEntity) {
                entity.discard();
            }
        }
    }
}
