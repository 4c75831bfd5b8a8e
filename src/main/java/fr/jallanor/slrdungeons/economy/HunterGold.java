package fr.jallanor.slrdungeons.economy;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftItems;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.solocraft.network.SololevelingModVariables;

/**
 * Reads, writes and pays out the hunter's gold purse and the crystal trade.
 *
 * The purse itself is SoloCraft's ({@link SololevelingModVariables.PlayerVariables#golds}).
 * What is ours is whether picked-up crystals stay in the bag or are cashed at once,
 * stored in the player's persisted NBT as {@link #TAG_AUTO_CONVERT}. A player who
 * never touched the toggle has the key absent, which means auto-convert is off.
 */
public final class HunterGold {

    /**
     * An absent key reads as auto-convert off.
     */
    static final String TAG_AUTO_CONVERT = "slrdungeons_auto_convert";

    /**
     * Present and <em>true</em> only for a player who explicitly turned auto-convert
     * off.
     */
    static final String TAG_KEEP_CRYSTALS = "slrdungeons_keep_crystals";

    private HunterGold() {}

    /** Current gold, whole. */
    public static long balance(Player player) {
        // The purse is a double and is floored to whole gold, so 12.7 reads as 12.
        double golds = variables(player).golds;
        return (long) Math.floor(golds);
    }

    /** Adds {@code amount} gold and syncs. Returns the new balance. */
    public static long credit(ServerPlayer player, long amount) {
        // Zero or negative amounts change nothing and skip the sync.
        if (amount <= 0L) {
            return balance(player);
        }
        SololevelingModVariables.PlayerVariables vars = variables(player);
        vars.golds += amount;
        vars.syncPlayerVariables(player);
        return (long) Math.floor(vars.golds);
    }

    /**
     * Removes {@code amount} gold if the player can afford it. Returns whether it
     * was paid.
     */
    public static boolean debit(ServerPlayer player, long amount) {
        // Zero or negative debits count as paid without touching the purse.
        if (amount <= 0L) {
            return true;
        }
        SololevelingModVariables.PlayerVariables vars = variables(player);
        // The check uses the fractional purse, so 99.5 gold cannot pay 100.
        if (vars.golds < amount) {
            return false;
        }
        vars.golds -= amount;
        vars.syncPlayerVariables(player);
        return true;
    }

    /** Gold value of one crystal of {@code stack}, or 0 if it is not a mana crystal. */
    public static int crystalValue(ItemStack stack) {
        return stack.isEmpty() ? 0 : crystalValue(stack.getItem());
    }

    public static int crystalValue(Item item) {
        // The first rank whose crystal is this item gives the value. Any other item is worth 0.
        for (DungeonRank rank : DungeonRank.values()) {
            if (SoloCraftItems.manaCrystal(rank) == item) {
                return SoloCraftItems.goldValue(rank);
            }
        }
        return 0;
    }

    /** Whether picked-up crystals are cashed automatically. Defaults to off. */
    public static boolean autoConvert(Player player) {
        CompoundTag persisted = persisted(player);
        if (persisted.contains(TAG_AUTO_CONVERT)) {
            return persisted.getBoolean(TAG_AUTO_CONVERT);
        }
        return false;
    }

    /** Sets the preference, keeping the keep-key consistent with it. */
    public static void setAutoConvert(Player player, boolean on) {
        CompoundTag persisted = persisted(player);
        // The auto-convert key is always written, so after any toggle it is present.
        persisted.putBoolean(TAG_AUTO_CONVERT, on);
        if (on) {
            persisted.remove(TAG_KEEP_CRYSTALS);
        } else {
            // The keep-key exists only while auto-convert is off and is removed when it is turned
            // on.
            persisted.putBoolean(TAG_KEEP_CRYSTALS, true);
        }
    }

    /** Formats an amount with space grouping: {@code 12360} becomes {@code "12 360"}. */
    public static String format(long amount) {
        // Locale.ROOT fixes the separator to a comma before it becomes a space, so -1234 becomes
        // "-1 234".
        return String.format(Locale.ROOT, "%,d", amount).replace(',', ' ');
    }

    private static SololevelingModVariables.PlayerVariables variables(Player player) {
        return player.getData(SololevelingModVariables.PLAYER_VARIABLES_ATTACHMENT);
    }

    /** The {@code PlayerPersisted} compound, created if absent. */
    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        // getCompound hands back a detached empty tag when the key is missing. Storing one first
        // makes later writes land in the player's saved data.
        if (!data.contains("PlayerPersisted")) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        return data.getCompound("PlayerPersisted");
    }
}
