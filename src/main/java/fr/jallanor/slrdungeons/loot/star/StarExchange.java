package fr.jallanor.slrdungeons.loot.star;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftItems;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.registry.ModItems;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Mana crystal conversion to the next rank up.
 *
 * <p>The cost of one rung is the ratio of the Solocraft gold values of the two ranks,
 * marked up by the conversion tax and rounded up, with a floor of 2. The ladder stops at S.
 */
public final class StarExchange {

    private StarExchange() {
    }

    /**
     * Crystals of {@code from}-rank consumed for ONE unit of the next rank, or
     * empty when {@code from} is already {@link DungeonRank#S} or above.
     */
    public static Optional<Integer> conversionCost(DungeonRank from) {
        return conversionCost(from, SlrConfig.starConversionTax());
    }

    /** {@link #conversionCost(DungeonRank)} under an explicit markup. */
    public static Optional<Integer> conversionCost(DungeonRank from, double tax) {
        Optional<DungeonRank> next = nextRank(from);
        if (next.isEmpty()) {
            return Optional.empty();
        }
        // For example, gold values 100 and 250 with tax 0.25 give 2.5 × 1.25 = 3.125, which rounds
        // up to 4.
        double ratio = (double) SoloCraftItems.goldValue(next.get()) / SoloCraftItems.goldValue(from);
        int cost = (int) Math.ceil(ratio * (1 + tax));
        // The floor of 2 applies even when both gold values are equal: ratio 1 with tax 0 gives 1,
        // raised to 2.
        return Optional.of(Math.max(2, cost));
    }

    /** The next rank up from {@code from}, or empty from {@link DungeonRank#S} on. */
    public static Optional<DungeonRank> nextRank(DungeonRank from) {
        // This relies on numeric values being consecutive, since the next rank is fromNumeric(n +
        // 1).
        if (from.numeric() >= DungeonRank.S.numeric()) {
            return Optional.empty();
        }
        return Optional.of(DungeonRank.fromNumeric(from.numeric() + 1));
    }

    /** Total {@code base}-rank crystals to climb to one {@code target} unit, or 1 when already there. */
    public static long totalCostFrom(DungeonRank base, DungeonRank target) {
        return totalCostFrom(base, target, SlrConfig.starConversionTax());
    }

    /** {@link #totalCostFrom(DungeonRank, DungeonRank)} under an explicit markup. */
    public static long totalCostFrom(DungeonRank base, DungeonRank target, double tax) {
        // One unit of a rank at or below base is counted as one base crystal.
        if (target.numeric() <= base.numeric()) {
            return 1;
        }
        long total = 1;
        DungeonRank cursor = base;
        // Rung costs multiply: rungs costing 3 then 4 give 12. The climb stops at S, so a target
        // above S is priced only up to S.
        while (cursor.numeric() < target.numeric()) {
            Optional<Integer> step = conversionCost(cursor, tax);
            if (step.isEmpty()) {
                break;
            }
            total *= step.get();
            cursor = DungeonRank.fromNumeric(cursor.numeric() + 1);
        }
        return total;
    }

    /**
     * Upgrades crystals of {@code from} into up to {@code desiredOutput} crystals of the next rank.
     * Returns the number of crystals granted (0 = nothing done: disabled, client side,
     * not enough crystals, or no rank above).
     */
    public static int convert(Player player, DungeonRank from, int desiredOutput) {
        // On the client this returns 0, so inventories change only on the server.
        if (!SlrConfig.starConversionEnabled() || player.level().isClientSide()) {
            return 0;
        }
        Optional<DungeonRank> target = nextRank(from);
        Optional<Integer> unitCost = conversionCost(from);
        if (target.isEmpty() || unitCost.isEmpty() || desiredOutput <= 0) {
            return 0;
        }
        Item sourceItem = ModItems.starFor(from);
        int owned = countStars(player.getInventory(), sourceItem);
        // Integer division rounds down. With 10 owned, cost 3 and 5 desired, 3 are granted, 9 are
        // removed and 1 stays.
        int affordable = Math.min(desiredOutput, owned / unitCost.get());
        if (affordable <= 0) {
            return 0;
        }
        int toRemove = affordable * unitCost.get();
        removeStars(player.getInventory(), sourceItem, toRemove);
        int granted = affordable;
        ItemStack reward = new ItemStack(ModItems.starFor(target.get()), granted);
        // Server players get the reward through PendingRewards. Any other player gets it added
        // straight to the inventory.
        if (player instanceof ServerPlayer sp) {
            PendingRewards.give(sp, reward);
        } else {
            player.getInventory().add(reward);
        }
        return granted;
    }

    /** Total count of {@code crystal} across the inventory. */
    public static int countStars(Inventory inventory, Item crystal) {
        int total = 0;
        // This covers every slot the inventory reports, not only the main grid.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack itemStack = inventory.getItem(slot);
            if (itemStack.is(crystal)) {
                total += itemStack.getCount();
            }
        }
        return total;
    }

    /** Removes up to {@code amount} crystals across stacks (caller checked the count). */
    private static void removeStars(Inventory inventory, Item crystal, int amount) {
        int remaining = amount;
        // Crystals are taken from the lowest slots first, and the loop stops once the amount is
        // met.
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack itemStack = inventory.getItem(slot);
            if (itemStack.is(crystal)) {
                int take = Math.min(remaining, itemStack.getCount());
                itemStack.shrink(take);
                remaining -= take;
                if (itemStack.isEmpty()) {
                    // An emptied slot is reset to ItemStack.EMPTY.
                    inventory.setItem(slot, ItemStack.EMPTY);
                }
            }
        }
    }

}
