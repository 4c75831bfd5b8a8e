package fr.jallanor.slrdungeons.progress;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Per-player clear counts for custom dungeons — the data behind the Codex page. Stored on the
 * player entity itself (not in the world).
 *
 * <p>Layout: {@code PlayerPersisted.slrdungeons_codex} → {@code dungeon_id → clears}.
 */
public final class DungeonCodex
{
    private static final String ROOT = "slrdungeons_codex";
    private static final String PERSISTED = "PlayerPersisted";

    private DungeonCodex() {}

    private static CompoundTag root(Player player)
    {
        CompoundTag data = player.getPersistentData();
        // PlayerPersisted is created when absent, so the getCompound below reads the stored tag.
        if (!data.contains(PERSISTED)) data.put(PERSISTED, new CompoundTag());
        CompoundTag persisted = data.getCompound(PERSISTED);
        // A codex kept at the top level is moved under PlayerPersisted.
        if (!persisted.contains(ROOT) && data.contains(ROOT)) {
            persisted.put(ROOT, data.getCompound(ROOT));
            data.remove(ROOT);
            // The tag is put back so the move is stored in the player data.
            data.put(PERSISTED, persisted);
        }
        if (!persisted.contains(ROOT)) {
            persisted.put(ROOT, new CompoundTag());
            data.put(PERSISTED, persisted);
        }
        return persisted.getCompound(ROOT);
    }

    private static void store(Player player, CompoundTag root)
    {
        CompoundTag data = player.getPersistentData();
        // If PlayerPersisted is absent, getCompound gives a new tag, and the put below stores it.
        CompoundTag persisted = data.getCompound(PERSISTED);
        persisted.put(ROOT, root);
        data.put(PERSISTED, persisted);
    }

    /** Lifetime clears of one dungeon (0 = never cleared, or never entered). */
    public static int clears(Player player, String dungeonId)
    {
        // getInt returns 0 for a missing key, so unknown and never-cleared dungeons both read 0.
        return root(player).getInt(dungeonId);
    }

    /** Whether the player ever cleared this dungeon. */
    public static boolean hasCleared(Player player, String dungeonId)
    {
        return clears(player, dungeonId) > 0;
    }

    /**
     * Record one clear; returns {@code true} when this is the player's FIRST clear of that
     * dungeon (the caller uses that single bit to pay out rank rewards exactly once).
     */
    public static boolean recordClear(ServerPlayer player, String dungeonId)
    {
        CompoundTag r = root(player);
        int before = r.getInt(dungeonId);
        r.putInt(dungeonId, before + 1);
        store(player, r);
        // This is true only when the count was 0 before, so a second call for the same dungeon
        // returns false.
        return before == 0;
    }

    /** Total clears across all dungeons. */
    public static int totalClears(Player player)
    {
        CompoundTag r = root(player);
        int sum = 0;
        // This sums every stored key, including ids no longer in the dungeon list, unlike
        // distinctClearedUpTo.
        for (String key : r.getAllKeys()) sum += r.getInt(key);
        return sum;
    }

    /** How many DISTINCT dungeons the player cleared at least once. */
    public static int distinctCleared(Player player)
    {
        CompoundTag r = root(player);
        int count = 0;
        for (String key : r.getAllKeys()) if (r.getInt(key) > 0) count++;
        return count;
    }

    /**
     * Distinct dungeons whose rank is ≤ {@code rank} that the player cleared at least once.
     * Walks the dungeon list, so only known dungeons are counted.
     */
    public static int distinctClearedUpTo(Player player, fr.jallanor.slrdungeons.api.DungeonRank rank)
    {
        CompoundTag r = root(player);
        int count = 0;
        for (fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry e
                : fr.jallanor.slrdungeons.dungeon.definition.ContentIndex.dungeonList()) {
            // Ranks compare by numeric(). Stored ids that are not in the dungeon list are ignored.
            if (e.rank().numeric() <= rank.numeric() && r.getInt(e.id()) > 0) count++;
        }
        return count;
    }

    /** How many dungeons are rank ≤ {@code rank} — the denominator {@link #distinctClearedUpTo} measures against. */
    public static int countUpTo(fr.jallanor.slrdungeons.api.DungeonRank rank)
    {
        int count = 0;
        for (fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry e
                : fr.jallanor.slrdungeons.dungeon.definition.ContentIndex.dungeonList()) {
            if (e.rank().numeric() <= rank.numeric()) count++;
        }
        return count;
    }

    /** One Codex entry: a custom dungeon plus how often this player cleared it. */
    public record Entry(String id, String name, DungeonRank rank, int clears)
    {
        public boolean discovered() { return clears > 0; }
    }

    /**
     * Every custom dungeon with this player's clear count, sorted by rank and then by name.
     */
    public static List<Entry> page(Player player)
    {
        CompoundTag r = root(player);
        List<Entry> entries = new ArrayList<>();
        for (DungeonEntry d : ContentIndex.dungeonList()) {
            // Uncleared dungeons are listed too, with 0 clears, so discovered() is false for them.
            entries.add(new Entry(d.id(), d.englishName(), d.rank(), r.getInt(d.id())));
        }
        // by rank, then by name — deterministic so pages are stable.
        entries.sort((a, b) -> {
            int byRank = Integer.compare(a.rank().numeric(), b.rank().numeric());
            if (byRank != 0) return byRank;
            // String.compareTo is case-sensitive. The list sort is stable, so equal rank and name
            // keep the list order.
            return a.name().compareTo(b.name());
        });
        return entries;
    }
}
