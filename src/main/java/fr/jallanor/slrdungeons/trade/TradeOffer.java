package fr.jallanor.slrdungeons.trade;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftItems;
import fr.jallanor.slrdungeons.registry.ModItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * The Guild Quartermaster's price list - goods priced in mana crystals of a given rank.
 *
 * <p>Buying costs {@code buyPrice} crystals of the offer's currency rank; selling the same goods
 * back pays out {@code sellPrice} crystals of that rank, roughly a third of the price.
 *
 * <p>The most expensive offers are capped at Rank S currency.
 */
public record TradeOffer(String id, Supplier<ItemStack> what, DungeonRank currency,
                         int buyPrice, int sellPrice) {

    /**
     * Builds a fresh stack on each call, so callers may change or hand it away. The supplier also
     * puts off the registry lookup until first use.
     */
    public ItemStack goods() { return what.get(); }

    /** What the hunter pays when buying, in the offer's currency. */
    public ItemStack cost() { return new ItemStack(SoloCraftItems.manaCrystal(currency), buyPrice); }

    /** What the hunter receives when selling. Always less than the {@link #cost buy price}. */
    public ItemStack payout() { return new ItemStack(SoloCraftItems.manaCrystal(currency), sellPrice); }

    /** Translation key of the offer's display name. */
    public String nameKey() { return "trade.slrdungeons." + id; }

    // ---- the ledger ----------------------------------------------------------------------------

    private static final List<TradeOffer> ALL = build();

    /**
     * Sale prices sit near a third of the buy price: 6 to 2, 24 to 9, 32 to 12.
     */
    private static List<TradeOffer> build() {
        List<TradeOffer> o = new ArrayList<>();
        // Rank E - drops that clutter your bags, traded in for a handful of E crystals.
        o.add(new TradeOffer("beast_fang",  () -> new ItemStack(ModItems.BEAST_FANG.get(), 8), DungeonRank.E, 6, 2));
        // Each offer trades a whole stack: buying gets 8 chitin plates, and selling needs 8 in
        // hand.
        o.add(new TradeOffer("chitin_plate",() -> new ItemStack(ModItems.CHITIN_PLATE.get(), 8), DungeonRank.E, 6, 2));
        // Rank D
        o.add(new TradeOffer("grave_marrow",() -> new ItemStack(ModItems.GRAVE_MARROW.get(), 6), DungeonRank.D, 6, 2));
        // Rank C
        o.add(new TradeOffer("demon_horn",  () -> new ItemStack(ModItems.DEMON_HORN.get(), 4),  DungeonRank.C, 8, 3));
        o.add(new TradeOffer("blight_spore",() -> new ItemStack(ModItems.BLIGHT_SPORE.get(), 6), DungeonRank.C, 8, 3));
        // Rank A
        o.add(new TradeOffer("void_shard",  () -> new ItemStack(ModItems.VOID_SHARD.get(), 2),  DungeonRank.A, 10, 4));
        o.add(new TradeOffer("crimson_star",() -> new ItemStack(ModItems.CRIMSON_STAR.get(), 1), DungeonRank.A, 24, 9));
        // Rank S
        o.add(new TradeOffer("monarch_sigil",() -> new ItemStack(ModItems.MONARCH_SIGIL.get(), 1), DungeonRank.S, 32, 12));
        // Tools of the trade - the Dungeon Contract itself is for sale.
        o.add(new TradeOffer("gate_sigil",      () -> new ItemStack(ModItems.GATE_SIGIL.get(), 1),      DungeonRank.B, 20, 7));
        // Selling needs 3 spare contracts, since only spare ones count in TraderHandler.
        o.add(new TradeOffer("dungeon_contract",() -> new ItemStack(ModItems.DUNGEON_CONTRACT.get(), 3), DungeonRank.D, 12, 4));
        // Read-only, so all() can hand out the shared list.
        return Collections.unmodifiableList(o);
    }

    public static List<TradeOffer> all() { return ALL; }

    /**
     * Returns null for a null or unknown id; if two offers shared an id, the first would win.
     */
    public static TradeOffer byId(String id) {
        if (id == null) return null;
        for (TradeOffer o : ALL) if (o.id.equals(id)) return o;
        return null;
    }
}
