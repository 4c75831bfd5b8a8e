/*
 * Keeps each player's best tower floor in saved data held by the overworld, so get from any
 * dimension returns one shared instance. record stores only improvements and marks the data dirty
 * so the storage writes it. load and save round-trip the map through a list of compound tags, and
 * top sorts a copy for display.
 */
package fr.jallanor.slrdungeons.endgame.tower;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/** The server-wide leaderboard: one entry per player, the best floor they have reached. */
final class TowerData extends SavedData {
    private static final String NAME = "slrdungeons_endless_tower";

    record Best(UUID id, String name, int floor) {
    }

    private final Map<UUID, Best> best = new HashMap<>();

    /**
     * computeIfAbsent uses load when stored data exists, or starts an empty TowerData under NAME.
     */
    static TowerData get(ServerLevel anyLevel) {
        ServerLevel overworld = anyLevel.getServer().overworld();
        return overworld.getDataStorage().computeIfAbsent(
                new Factory<>(TowerData::new, TowerData::load), NAME);
    }

    /** Records the floor if it beats this player's own best; returns true when it did. */
    boolean record(ServerPlayer hunter, int floor) {
        Best had = best.get(hunter.getUUID());
        String name = hunter.getGameProfile().getName();
        // Ties do not count: with a stored 12, floors 10 and 12 both return false, and only 13
        // replaces it.
        if (had != null && had.floor() >= floor) {
            if (!had.name().equals(name)) {
                // Still refresh the stored name so the board never shows a stale one.
                best.put(hunter.getUUID(), new Best(hunter.getUUID(), name, had.floor()));
                setDirty();
            }
            return false;
        }
        best.put(hunter.getUUID(), new Best(hunter.getUUID(), name, floor));
        setDirty();
        return true;
    }

    int bestOf(UUID id) {
        Best had = best.get(id);
        // A player with no entry reads as floor 0.
        return had == null ? 0 : had.floor();
    }

    List<Best> top(int count) {
        List<Best> all = new ArrayList<>(best.values());
        // Highest floor first, ties by name: (Ann, 20), (Bo, 20), (Cy, 25) sort to Cy, Ann, Bo; a
        // count above the size returns them all.
        all.sort(Comparator.comparingInt(Best::floor).reversed().thenComparing(Best::name));
        return all.subList(0, Math.min(count, all.size()));
    }

    private static TowerData load(CompoundTag tag, HolderLookup.Provider registries) {
        TowerData data = new TowerData();
        ListTag list = tag.getList("best", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Entries without a UUID are skipped, since the map is keyed by it.
            if (!entry.hasUUID("id")) {
                continue;
            }
            UUID id = entry.getUUID("id");
            data.best.put(id, new Best(id, entry.getString("name"), entry.getInt("floor")));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        // Order follows the HashMap, so the saved list has no set order; top sorts when the board
        // is read.
        for (Best entry : best.values()) {
            CompoundTag out = new CompoundTag();
            out.putUUID("id", entry.id());
            out.putString("name", entry.name());
            out.putInt("floor", entry.floor());
            list.add(out);
        }
        tag.put("best", list);
        return tag;
    }
}
