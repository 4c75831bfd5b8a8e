/*
 * Holds a fixed catalogue of goods priced in hunter gold and runs each purchase from it. The
 * catalogue is built on first use into one insertion-ordered map, which the synchronized lookups
 * all() and byId() share; of() filters a copy of it by shelf. A purchase goes through buy(): look
 * up the entry, check the hunter's rank, scale the price by the world's gamerule, debit the gold,
 * then mint a fresh stack and hand it over in chunks no larger than the item's maximum stack size.
 * Price scaling and rank comparison are also exposed as pure overloads that take a percentage or a
 * rank number.
 */
package fr.jallanor.slrdungeons.economy;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftItems;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.ItemLike;
import net.solocraft.init.SololevelingModItems;

/**
 * The goods the Hunters sell, with every price in hunter gold.
 *
 * <p>Goods carry two prices: hunter gold and a minimum hunter rank.
 * SoloCraft's crystals are priced from their own table
 * ({@link SoloCraftItems#goldValue}).
 */
public final class SystemShop {

    /** A shelf the shop is divided into. */
    public enum Category {
        /**
         * Shelf order in the screen follows these constants, but of() lists entries in the order
         * build() inserted them, not in this order.
         */
        ARMOUR,
        WEAPONS,
        FOOD,
        POTIONS,
        SUPPLIES;

        /** The lang key naming the shelf. */
        public String key() {
            // Lowercasing with Locale.ROOT keeps the key stable under any default locale, so
            // SUPPLIES always yields "screen.slrdungeons.shop.category.supplies" rather than a
            // locale-specific letter form.
            return "screen.slrdungeons.shop.category." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * One thing for sale. {@code goods} is a factory so every purchase mints a
     * fresh stack — no two buyers ever share a mutable {@link ItemStack}.
     */
    public record Entry(String id, Category category, DungeonRank rank, int price,
                        Supplier<ItemStack> goods) {
    }

    /**
     * Outcomes of buy(): UNKNOWN for an id missing from the catalogue, RANK_TOO_LOW and TOO_POOR
     * after the player has been told why, BOUGHT once the goods are handed over.
     */
    public enum Result {
        BOUGHT, TOO_POOR, RANK_TOO_LOW, UNKNOWN
    }

    /**
     * Null until the first call to catalogue(), then the one map every lookup reads; it is written
     * only by catalogue().
     */
    private static Map<String, Entry> entries;

    private SystemShop() {
    }

    /** Every entry for sale. */
    public static synchronized List<Entry> all() {
        // List.copyOf returns an unmodifiable snapshot taken under the class lock, so callers can
        // neither alter the catalogue nor see it change while they iterate.
        return List.copyOf(catalogue().values());
    }

    /** Every entry on one shelf, in catalogue order. */
    public static List<Entry> of(Category category) {
        List<Entry> found = new ArrayList<>();
        // Filtering runs on the snapshot from all(), outside the lock, and keeps catalogue order
        // within the shelf.
        for (Entry entry : all()) {
            if (entry.category() == category) {
                found.add(entry);
            }
        }
        return found;
    }

    /** The entry with this id, or {@code null}. */
    public static synchronized Entry byId(String id) {
        // The map is a LinkedHashMap, so a null id just finds nothing and yields null, as an
        // unknown id does.
        return catalogue().get(id);
    }

    /** What this viewer pays — the entry's price scaled by the operator's gamerule. */
    public static long priceFor(ServerPlayer player, Entry entry) {
        // A negative gamerule value is clamped to 0 here, which priceAt() then treats as free.
        int percent = Math.max(0, SlrGameRules.count(player.level(), SlrGameRules.SHOP_PRICE_PERCENT, 100));
        return priceAt(entry, percent);
    }

    /** {@code price} scaled to a percentage; 0% makes it free, otherwise it costs at least 1. */
    public static long priceAt(Entry entry, int percent) {
        if (percent <= 0) {
            return 0L;
        }
        // The product is rounded to the nearest whole coin: a 40-gold entry at 150% becomes
        // round(60.0) = 60, and a 90-gold entry at 25% becomes round(22.5) = 23.
        long scaled = Math.round(entry.price() * (percent / 100.0));
        // Rounding can reach 0 for cheap goods at low percentages, for example 30 gold at 1% gives
        // round(0.3) = 0, so any positive percentage still charges at least 1.
        return Math.max(1L, scaled);
    }

    /** Does this viewer rank high enough to be served the entry? Never below E. */
    public static boolean rankAllows(ServerPlayer player, Entry entry) {
        // A reported hunter rank below E's number is raised to E, so every player can always buy
        // E-rank goods.
        return rankAllows(Math.max(DungeonRank.E.numeric(), SoloCraftCompat.getHunterRankNumber(player)), entry);
    }

    public static boolean rankAllows(int rankNumber, Entry entry) {
        // Equal ranks pass, so an entry is open to its own rank and everything above it.
        return rankNumber >= entry.rank().numeric();
    }

    /**
     * Buy one entry: check the rank, charge the hunter, then deliver the goods.
     */
    public static Result buy(ServerPlayer player, String id) {
        Entry entry = byId(id);
        if (entry == null) {
            return Result.UNKNOWN;
        }
        // The rank is checked before any gold moves, so a refused player is never charged.
        if (!rankAllows(player, entry)) {
            player.sendSystemMessage(
                    Component.translatable("message.slrdungeons.shop.rank", entry.rank().id())
                            .withStyle(ChatFormatting.GRAY)
            );
            return Result.RANK_TOO_LOW;
        }
        // The price is recomputed at purchase time from the current gamerule, so it can differ
        // from the one shown earlier in the screen.
        long price = priceFor(player, entry);
        // Goods are minted only after debit reports success, so a failed payment never creates
        // items.
        if (!HunterGold.debit(player, price)) {
            player.sendSystemMessage(
                    Component.translatable("message.slrdungeons.shop.too_poor",
                            HunterGold.format(price), HunterGold.format(HunterGold.balance(player)))
                            .withStyle(ChatFormatting.GRAY)
            );
            return Result.TOO_POOR;
        }
        // Each purchase calls the supplier for a new stack, so entries never hand out the same
        // ItemStack twice.
        ItemStack goods = entry.goods().get();
        // The name is read before give(), because give() splits the stack down to empty and an
        // empty stack would no longer carry the item's name.
        Component name = goods.getHoverName();
        give(player, goods);
        // A null player argument excludes nobody, so the buyer hears the sound along with anyone
        // nearby.
        player.level().playSound(null, player.blockPosition(), ModSounds.FX_SUCCESS.get(),
                SoundSource.NEUTRAL, 0.7f, 1.1f);
        player.sendSystemMessage(
                Component.translatable("message.slrdungeons.shop.bought", name, HunterGold.format(price))
                        .withStyle(ChatFormatting.AQUA)
        );
        SlrLog.debug("{} bought {} for {} gold", player.getGameProfile().getName(), id, price);
        return Result.BOUGHT;
    }

    /** Hand the goods over, stack by stack, no matter how many there are. */
    private static void give(ServerPlayer player, ItemStack stack) {
        // Each split removes at least one item while the stack is non-empty, so the loop ends; 100
        // items with a maximum stack size of 64 go over as 64 then 36, while 64 rations of cooked
        // beef go as one stack.
        while (!stack.isEmpty()) {
            PendingRewards.give(player, stack.split(Math.min(stack.getMaxStackSize(), stack.getCount())));
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Catalogue                                                          */
    /* ------------------------------------------------------------------ */

    private static Map<String, Entry> catalogue() {
        // Only the synchronized all() and byId() reach this, so the one-time build runs under the
        // class lock and cannot happen twice.
        if (entries == null) {
            entries = build();
        }
        return entries;
    }

    private static Map<String, Entry> build() {
        // Insertion order is kept, so the order of the calls below is the order shelves list their
        // goods.
        Map<String, Entry> made = new LinkedHashMap<>();

        // ---- Armour ----------------------------------------------------
        armour(made, "leather",   DungeonRank.E, Items.LEATHER_HELMET,   40,  Items.LEATHER_CHESTPLATE,   70,
                Items.LEATHER_LEGGINGS,   60,  Items.LEATHER_BOOTS,   40);
        armour(made, "chainmail", DungeonRank.D, Items.CHAINMAIL_HELMET, 110, Items.CHAINMAIL_CHESTPLATE, 190,
                Items.CHAINMAIL_LEGGINGS, 160, Items.CHAINMAIL_BOOTS, 100);
        // Placed between two armour families, so within ARMOUR the shield is listed after
        // chainmail and before iron.
        one(made, "shield", Category.ARMOUR, DungeonRank.D, 120, () -> new ItemStack(Items.SHIELD));
        armour(made, "iron",      DungeonRank.C, Items.IRON_HELMET,      260, Items.IRON_CHESTPLATE,      440,
                Items.IRON_LEGGINGS,      380, Items.IRON_BOOTS,      240);
        armour(made, "diamond",   DungeonRank.B, Items.DIAMOND_HELMET,   900, Items.DIAMOND_CHESTPLATE,   1500,
                Items.DIAMOND_LEGGINGS,   1300, Items.DIAMOND_BOOTS,   800);
        one(made, "turtle_helmet", Category.ARMOUR, DungeonRank.A, 1200, () -> new ItemStack(Items.TURTLE_HELMET));
        one(made, "netherite_template", Category.ARMOUR, DungeonRank.A, 2800,
                () -> new ItemStack(Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE));
        armour(made, "netherite", DungeonRank.S, Items.NETHERITE_HELMET, 4200, Items.NETHERITE_CHESTPLATE, 6800,
                Items.NETHERITE_LEGGINGS, 5800, Items.NETHERITE_BOOTS, 3800);

        // ---- Weapons ---------------------------------------------------
        one(made, "stone_sword", Category.WEAPONS, DungeonRank.E, 30,  () -> new ItemStack(Items.STONE_SWORD));
        one(made, "bow",         Category.WEAPONS, DungeonRank.E, 90,  () -> new ItemStack(Items.BOW));
        one(made, "arrows",      Category.WEAPONS, DungeonRank.E, 60,  () -> new ItemStack(Items.ARROW, 32));
        // The SoloCraft registry lookup sits inside the supplier, so it runs when a sword is
        // bought, not when the catalogue is built.
        one(made, "sword_e",     Category.WEAPONS, DungeonRank.E, 250, () -> new ItemStack(SololevelingModItems.E_TIER_SWORD.get()));
        one(made, "iron_sword",  Category.WEAPONS, DungeonRank.D, 150, () -> new ItemStack(Items.IRON_SWORD));
        one(made, "iron_axe",    Category.WEAPONS, DungeonRank.D, 170, () -> new ItemStack(Items.IRON_AXE));
        one(made, "crossbow",    Category.WEAPONS, DungeonRank.D, 220, () -> new ItemStack(Items.CROSSBOW));
        one(made, "sword_d",     Category.WEAPONS, DungeonRank.D, 315, () -> new ItemStack(SololevelingModItems.D_TIER_SWORD.get()));
        one(made, "spectral_arrows", Category.WEAPONS, DungeonRank.C, 200, () -> new ItemStack(Items.SPECTRAL_ARROW, 16));
        one(made, "sword_c",     Category.WEAPONS, DungeonRank.C, 375, () -> new ItemStack(SololevelingModItems.C_TIER_SWORD.get()));
        one(made, "diamond_sword", Category.WEAPONS, DungeonRank.B, 800, () -> new ItemStack(Items.DIAMOND_SWORD));
        one(made, "diamond_axe",   Category.WEAPONS, DungeonRank.B, 900, () -> new ItemStack(Items.DIAMOND_AXE));
        one(made, "sword_b",     Category.WEAPONS, DungeonRank.B, 500, () -> new ItemStack(SololevelingModItems.B_TIER_SWORD.get()));
        one(made, "trident",     Category.WEAPONS, DungeonRank.A, 2400, () -> new ItemStack(Items.TRIDENT));
        one(made, "sword_a",     Category.WEAPONS, DungeonRank.A, 750, () -> new ItemStack(SololevelingModItems.A_TIER_SWORD.get()));
        one(made, "netherite_sword", Category.WEAPONS, DungeonRank.S, 4800, () -> new ItemStack(Items.NETHERITE_SWORD));
        one(made, "sword_s",     Category.WEAPONS, DungeonRank.S, 1000, () -> new ItemStack(SololevelingModItems.S_TIER_SWORD.get()));

        // ---- Food ------------------------------------------------------
        one(made, "bread",       Category.FOOD, DungeonRank.E, 40, () -> new ItemStack(Items.BREAD, 8));
        one(made, "cooked_beef", Category.FOOD, DungeonRank.E, 90, () -> new ItemStack(Items.COOKED_BEEF, 8));
        one(made, "golden_carrot", Category.FOOD, DungeonRank.D, 260, () -> new ItemStack(Items.GOLDEN_CARROT, 8));
        one(made, "golden_apple", Category.FOOD, DungeonRank.C, 700, () -> new ItemStack(Items.GOLDEN_APPLE, 2));
        // Sold as one 64-count stack of cooked beef.
        one(made, "rations",      Category.FOOD, DungeonRank.B, 600, () -> new ItemStack(Items.COOKED_BEEF, 64));
        one(made, "enchanted_golden_apple", Category.FOOD, DungeonRank.A, 4200, () -> new ItemStack(Items.ENCHANTED_GOLDEN_APPLE));

        // ---- Potions ---------------------------------------------------
        one(made, "small_health", Category.POTIONS, DungeonRank.E, 60, () -> new ItemStack(SololevelingModItems.SMALL_HEALTH_POTION.get()));
        one(made, "small_mana",   Category.POTIONS, DungeonRank.E, 60, () -> new ItemStack(SololevelingModItems.SMALL_MANA_POTION.get()));
        one(made, "potion_healing", Category.POTIONS, DungeonRank.E, 80,
                () -> PotionContents.createItemStack(Items.POTION, Potions.HEALING));
        one(made, "small_fatigue", Category.POTIONS, DungeonRank.D, 90,
                () -> new ItemStack(SololevelingModItems.SMALL_FATIGUE_POTION.get()));
        one(made, "potion_swiftness", Category.POTIONS, DungeonRank.D, 110,
                () -> PotionContents.createItemStack(Items.POTION, Potions.LONG_SWIFTNESS));
        one(made, "medium_health", Category.POTIONS, DungeonRank.C, 240, () -> new ItemStack(SololevelingModItems.MEDIUM_HEALTH_POTION.get()));
        one(made, "medium_mana",   Category.POTIONS, DungeonRank.C, 240, () -> new ItemStack(SololevelingModItems.MEDIUM_MANA_POTION.get()));
        one(made, "potion_fire_resistance", Category.POTIONS, DungeonRank.C, 200,
                () -> PotionContents.createItemStack(Items.POTION, Potions.LONG_FIRE_RESISTANCE));
        one(made, "medium_fatigue", Category.POTIONS, DungeonRank.B, 320,
                () -> new ItemStack(SololevelingModItems.MEDIUM_FATIGUE_POTION.get()));
        one(made, "potion_strong_healing", Category.POTIONS, DungeonRank.B, 420,
                () -> PotionContents.createItemStack(Items.POTION, Potions.STRONG_HEALING));
        one(made, "potion_strength", Category.POTIONS, DungeonRank.B, 380,
                () -> PotionContents.createItemStack(Items.POTION, Potions.LONG_STRENGTH));
        one(made, "mana_draught", Category.POTIONS, DungeonRank.A, 600, () -> new ItemStack(ModItems.MANA_DRAUGHT.get()));
        one(made, "large_health", Category.POTIONS, DungeonRank.A, 900, () -> new ItemStack(SololevelingModItems.LARGE_HEALTH_POTION.get()));
        one(made, "large_mana",   Category.POTIONS, DungeonRank.A, 900, () -> new ItemStack(SololevelingModItems.LARGE_MANA_POTION.get()));
        one(made, "large_fatigue", Category.POTIONS, DungeonRank.S, 1200, () -> new ItemStack(SololevelingModItems.LARGE_FATIGUE_POTION.get()));
        one(made, "potion_strong_regeneration", Category.POTIONS, DungeonRank.S, 1400,
                () -> PotionContents.createItemStack(Items.POTION, Potions.STRONG_REGENERATION));

        // ---- Supplies --------------------------------------------------
        one(made, "torches",      Category.SUPPLIES, DungeonRank.E, 30,  () -> new ItemStack(Items.TORCH, 32));
        one(made, "ender_pearls", Category.SUPPLIES, DungeonRank.D, 300, () -> new ItemStack(Items.ENDER_PEARL, 4));
        one(made, "iron_pickaxe", Category.SUPPLIES, DungeonRank.C, 200, () -> new ItemStack(Items.IRON_PICKAXE));
        one(made, "diamond_pickaxe", Category.SUPPLIES, DungeonRank.B, 900, () -> new ItemStack(Items.DIAMOND_PICKAXE));
        one(made, "totem",        Category.SUPPLIES, DungeonRank.A, 3200, () -> new ItemStack(Items.TOTEM_OF_UNDYING));
        // Added last, so the crystals follow every other supply on the SUPPLIES shelf.
        crystals(made);

        return made;
    }

    /** One mana crystal per rank SoloCraft knows, priced at eight times its gold value. */
    private static void crystals(Map<String, Entry> made) {
        // Walks the ranks in declaration order, so crystals appear from lowest to highest rank.
        for (DungeonRank rank : DungeonRank.values()) {
            // Ranks flagged beyondSoloCraft are left out, so they get no crystal entry.
            if (rank.beyondSoloCraft()) {
                continue;
            }
            // The multiplier is fixed here, so a goldValue of 50 would give a price of 400, before
            // the gamerule percentage is applied at purchase.
            int price = SoloCraftItems.goldValue(rank) * 8;
            // Ids are "crystal_" plus the lowercased rank id, with Locale.ROOT for the same reason
            // as Category.key().
            one(made, "crystal_" + rank.id().toLowerCase(java.util.Locale.ROOT),
                    Category.SUPPLIES, rank, price, () -> new ItemStack(SoloCraftItems.manaCrystal(rank)));
        }
    }

    /**
     * Adds four ARMOUR entries for one family, all at one rank, with ids family_helmet,
     * family_chestplate, family_leggings and family_boots in that order.
     */
    private static void armour(Map<String, Entry> made, String family, DungeonRank rank, ItemLike helmet, int helmetPrice,
                               ItemLike chest, int chestPrice, ItemLike legs, int legsPrice, ItemLike boots, int bootsPrice) {
        one(made, family + "_helmet",     Category.ARMOUR, rank, helmetPrice, () -> new ItemStack(helmet));
        one(made, family + "_chestplate", Category.ARMOUR, rank, chestPrice,  () -> new ItemStack(chest));
        one(made, family + "_leggings",   Category.ARMOUR, rank, legsPrice,   () -> new ItemStack(legs));
        one(made, family + "_boots",      Category.ARMOUR, rank, bootsPrice,  () -> new ItemStack(boots));
    }

    private static void one(Map<String, Entry> made, String id, Category category, DungeonRank rank, int price, Supplier<ItemStack> goods) {
        // Reusing an id replaces the earlier entry, but a LinkedHashMap keeps the slot of the
        // first insertion, so catalogue order does not change.
        made.put(id, new Entry(id, category, rank, price, goods));
    }
}
