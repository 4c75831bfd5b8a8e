package fr.jallanor.slrdungeons.loot.market;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftItems;
import fr.jallanor.slrdungeons.loot.artifact.ArtifactItem;
import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.story.StoryGoal;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Hunter market: dungeon materials and artifacts are sold for
 * SoloCraft's Mana Crystals, and a point shop sells items for quest
 * points.
 *
 * <p>Materials pay out as crystals of the rank set in their price.</p>
 */
public final class HunterMarket {

    private HunterMarket() {
    }

    /** The standing price list: sold item to crystal rank. */
    public record Price(DungeonRank rank, int crystals) {
    }

    /** What one unit of each dungeon material fetches. */
    private static final Map<Item, Price> PRICES = buildPrices();

    /** Resolved by field name so a missing/renamed content id drops one line, not the class. */
    private static Map<Item, Price> buildPrices() {
        // Insertion order is kept because the board prints the prices in this order.
        Map<Item, Price> prices = new LinkedHashMap<>();
        put(prices, "GRAVE_MARROW", new Price(DungeonRank.E, 1));
        put(prices, "DEMON_HORN", new Price(DungeonRank.D, 1));
        put(prices, "BLIGHT_SPORE", new Price(DungeonRank.E, 1));
        put(prices, "VOID_SHARD", new Price(DungeonRank.C, 1));
        put(prices, "MONARCH_SIGIL", new Price(DungeonRank.A, 2));
        put(prices, "CRIMSON_STAR", new Price(DungeonRank.B, 3));
        return prices;
    }

    private static void put(Map<Item, Price> prices, String field, Price price) {
        try {
            // Fields are read as public statics. A field that is not a DeferredItem is skipped
            // without a log line.
            Object holder = ModItems.class.getField(field).get(null);
            if (holder instanceof DeferredItem<?> item) {
                prices.put(item.get(), price);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // A material this build does not register is not sold here.
            SlrLog.debug("market: no item {} in this build, skipping its price", field);
        }
    }

    /**
     * Current buy price for a stack, or {@code null} when the market
     * does not take it. An artifact fetches four crystals of its set's
     * starting rank.
     */
    public static Price priceOf(ItemStack stack) {
        // Artifacts are priced before the table: four crystals of their set's starting rank.
        if (stack.getItem() instanceof ArtifactItem artifact) {
            return new Price(artifact.set().fromRank(), 4);
        }
        return PRICES.get(stack.getItem());
    }

    /**
     * Sells the whole stack held in the main hand.
     *
     * @return crystals paid, or {@code -1} when nothing sellable is held
     */
    public static int sellHeld(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        Price price = priceOf(held);
        // -1 covers both an empty hand and an item the market does not take.
        if (held.isEmpty() || price == null) {
            return -1;
        }
        int count = held.getCount();
        // The whole stack is sold: for example, 16 CRIMSON_STAR at 3 each pays 48 B-rank crystals.
        int paid = price.crystals() * count;
        // This stops a zero-crystal price from counting as a sale.
        if (paid <= 0) {
            return -1;
        }
        // A sale counts toward the TRADE story goal.
        StoryHandler.note(player, StoryGoal.TRADE, 1);
        SlrLog.debug("{} sold {} x{} for {} {} crystals",
                player.getGameProfile().getName(), held.getItem(), count, paid, price.rank().id());
        // The held stack is emptied before payment is handed out.
        held.shrink(count);
        give(player, new ItemStack(SoloCraftItems.manaCrystal(price.rank()), paid));
        return paid;
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        while (!stack.isEmpty()) {
            // The payout is split into stacks no larger than the maximum stack size. For example,
            // 100 crystals with a maximum of 64 go out as 64, then 36.
            PendingRewards.give(player, stack.split(Math.min(stack.getMaxStackSize(), stack.getCount())));
        }
    }

    /* ---------------- the point shop ----------------
     *
     * The counter of what quest points buy.
     */

    /** One counter entry: a stable key, what it yields, what it costs. */
    public record Stall(String id, Supplier<ItemStack> what, int points) {

    }

    private static final LinkedHashMap<String, Stall> STALLS = buildStalls();

    private static LinkedHashMap<String, Stall> buildStalls() {
        LinkedHashMap<String, Stall> made = new LinkedHashMap<>();
        // Crystal stacks cost more with the square of the rank.
        for (DungeonRank rank : DungeonRank.values()) {
            // Ranks beyond SoloCraft get no crystal stall.
            if (rank.beyondSoloCraft()) {
                continue; // SoloCraft has no crystal for this rank
            }
            // For example, a rank whose numeric value is 3 costs 40 + 3 * 3 * 55 = 535 points for
            // 8 crystals.
            int cost = 40 + rank.numeric() * rank.numeric() * 55;
            // The map key and the stall id must match: buy looks stalls up by key, and the board
            // prints the id in the buy command.
            made.put("crystal_" + rank.id().toLowerCase(Locale.ROOT), new Stall(
                    "crystal_" + rank.id().toLowerCase(Locale.ROOT),
                    () -> new ItemStack(SoloCraftItems.manaCrystal(rank), 8), cost));
        }
        // The suppliers resolve the item only when a stall is bought or shown, so each call yields
        // a fresh stack.
        made.put("beast_fang", new Stall("beast_fang", () -> new ItemStack(ModItems.BEAST_FANG.get(), 6), 180));
        made.put("void_shard", new Stall("void_shard", () -> new ItemStack(ModItems.VOID_SHARD.get(), 4), 900));
        made.put("crimson_star", new Stall("crimson_star", () -> new ItemStack(ModItems.CRIMSON_STAR.get(), 1), 1400));
        made.put("monarch_sigil",
                new Stall("monarch_sigil", () -> new ItemStack(ModItems.MONARCH_SIGIL.get(), 1), 3000));
        return made;
    }

    public static Collection<Stall> stalls() {
        return STALLS.values();
    }

    /**
     * Buys a stall with banked quest points.
     *
     * @return points spent, {@code -1} when the stall does not exist,
     *         {@code -2} when the balance is too low
     */
    public static int buy(ServerPlayer player, String stallId) {
        // An unknown id returns -1 and a short balance returns -2, both before any points are
        // spent.
        Stall stall = STALLS.get(stallId);
        if (stall == null) {
            return -1;
        }
        int have = StoryHandler.points(player);
        // A balance equal to the cost is enough.
        if (have < stall.points()) {
            return -2;
        }
        StoryHandler.spendPoints(player, stall.points());
        give(player, stall.what().get());
        SlrLog.debug("{} bought {} for {} points", player.getGameProfile().getName(), stallId, stall.points());
        return stall.points();
    }

    /** The board printed when a hunter opens the market. */
    public static List<Component> board() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("message.slrdungeons.market.header").withStyle(ChatFormatting.GOLD));
        // Only materials that resolved at startup appear, in the order they were added.
        for (Map.Entry<Item, Price> entry : PRICES.entrySet()) {
            Price price = entry.getValue();
            lines.add(Component.empty()
                    .append(entry.getKey().getDescription())
                    .append(Component.literal("  ->  " + price.crystals() + " x " + price.rank().id())
                            .withStyle(ChatFormatting.GRAY)));
        }
        // Artifacts get one line instead of a price each.
        lines.add(Component.translatable("message.slrdungeons.market.artifacts")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        lines.add(Component.translatable("message.slrdungeons.market.points")
                .withStyle(ChatFormatting.GOLD));
        for (Stall stall : STALLS.values()) {
            // The stall's stack is built fresh here only to read its name.
            lines.add(Component.empty()
                    .append(stall.what().get().getHoverName())
                    .append(Component.literal("  ->  " + stall.points() + " pts   /slrdungeons market buy "
                            + stall.id()).withStyle(ChatFormatting.GRAY)));
        }
        return lines;
    }
}
