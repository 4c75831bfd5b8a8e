/*
 * Keeps the Boss Rush leaderboard as saved data in the overworld's storage. Each rank has a list
 * sorted by seconds, fastest first, capped at TOP, with one entry per hunter. record() inserts
 * clears and marks the data dirty, and save() and load() write and read one NBT list per rank
 * under the enum constant's name.
 */
package fr.jallanor.slrdungeons.exam;

import fr.jallanor.slrdungeons.api.DungeonRank;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The fastest clears of the Boss Rush, kept per rank.
 */
public final class BossRushRecords extends SavedData {

    /**
     * Name of the saved-data file in the overworld's data storage.
     */
    private static final String FILE = "slrdungeons_boss_rush";

    /** How many clears a rank keeps. */
    public static final int TOP = 10;

    /** One clear, as the board stores it. */
    public record Clear(UUID hunter, String name, int seconds, int party) {}

    /**
     * Ranks with no clears have no entry. Equal times keep the earlier clear ahead.
     */
    private final Map<DungeonRank, List<Clear>> fastest = new EnumMap<>(DungeonRank.class);

    public static BossRushRecords get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(BossRushRecords::new, BossRushRecords::load), FILE);
    }

    /**
     * Enters a clear, and returns the place it took (1 is first), or 0 if it did not make the
     * board. A hunter holds at most one place per rank: their better time moves up and the worse
     * one drops out.
     */
    public int record(DungeonRank rank, UUID hunter, String name, int seconds, int party) {
        // A hunter whose old time is equal or better gets 0 and the board is unchanged. Otherwise
        // the old entry goes, and the new one is placed after every time that is less than or
        // equal to it. On a board of 60, 70 and 80 seconds, a new 70 lands at index 2 and returns
        // 3.
        List<Clear> board = fastest.computeIfAbsent(rank, key -> new java.util.ArrayList<>());
        // Negative seconds count as 0, and a party below 1 counts as 1.
        Clear entry = new Clear(hunter, name, Math.max(0, seconds), Math.max(1, party));
        for (int i = 0; i < board.size(); i++) {
            if (board.get(i).hunter().equals(hunter)) {
                if (board.get(i).seconds() <= entry.seconds()) {
                    return 0;
                }
                board.remove(i);
                break;
            }
        }
        int at = 0;
        while (at < board.size() && board.get(at).seconds() <= entry.seconds()) {
            at++;
        }
        // A full board of ten faster-or-equal times leaves at = 10, so the clear is refused.
        if (at >= TOP) {
            return 0;
        }
        board.add(at, entry);
        // Trims back to TOP after a new entry pushes the board to eleven.
        while (board.size() > TOP) {
            board.remove(board.size() - 1);
        }
        setDirty();
        return at + 1;
    }

    public List<Clear> fastest(DungeonRank rank) {
        // Returns an unmodifiable copy, so callers cannot change the board.
        return List.copyOf(fastest.getOrDefault(rank, List.of()));
    }

    private static BossRushRecords load(CompoundTag tag, HolderLookup.Provider lookup) {
        BossRushRecords data = new BossRushRecords();
        for (DungeonRank rank : DungeonRank.values()) {
            ListTag list = tag.getList(rank.name(), Tag.TAG_COMPOUND);
            List<Clear> board = new java.util.ArrayList<>();
            // Trusts the saved order, keeps at most TOP entries, and skips entries with no UUID.
            for (int i = 0; i < list.size() && board.size() < TOP; i++) {
                CompoundTag entry = list.getCompound(i);
                if (!entry.hasUUID("id")) {
                    continue;
                }
                board.add(new Clear(entry.getUUID("id"), entry.getString("name"),
                        entry.getInt("seconds"), Math.max(1, entry.getInt("party"))));
            }
            if (!board.isEmpty()) {
                data.fastest.put(rank, board);
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        for (Map.Entry<DungeonRank, List<Clear>> row : fastest.entrySet()) {
            ListTag list = new ListTag();
            for (Clear entry : row.getValue()) {
                CompoundTag clear = new CompoundTag();
                clear.putUUID("id", entry.hunter());
                clear.putString("name", entry.name());
                clear.putInt("seconds", entry.seconds());
                clear.putInt("party", entry.party());
                list.add(clear);
            }
            tag.put(row.getKey().name(), list);
        }
        return tag;
    }
}
