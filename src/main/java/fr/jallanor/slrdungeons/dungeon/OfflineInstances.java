/*
 * Stores one world-wide map from each hunter's UUID to the instance they were bound to and the
 * wall-clock time it was recorded. get loads or creates the single copy kept in the overworld's
 * data storage. record adds entries and trims the map to the cap, forget drops a hunter on login,
 * and protectedInstances first expires week-old entries and then returns the bound instance ids.
 * save and load round-trip the map through a "hunters" list of compound tags, and each change
 * calls setDirty so it gets written.
 */
package fr.jallanor.slrdungeons.dungeon;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Remembers which instance each hunter was bound to when they went offline, so their
 * dungeon is not pruned while they are away.
 */
public final class OfflineInstances extends SavedData {

    private static final String NAME = "slrdungeons_offline_instances";
    /** Entries expire after a week. */
    static final long EXPIRY_MILLIS = 7L * 24 * 3600 * 1000;
    /** Most hunters remembered at once. */
    private static final int CAP = 256;

    private record Entry(UUID instance, long since) {}

    private final Map<UUID, Entry> byHunter = new HashMap<>();

    public static OfflineInstances get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(OfflineInstances::new, OfflineInstances::load), NAME);
    }

    public void record(UUID hunter, UUID instance) {
        // The time is wall-clock milliseconds, not game ticks, so expiry keeps counting while the
        // server is down; recording the same hunter again replaces their entry.
        byHunter.put(hunter, new Entry(instance, System.currentTimeMillis()));
        // Over the cap, drop the oldest entries first.
        while (byHunter.size() > CAP) {
            UUID oldest = null;
            long when = Long.MAX_VALUE;
            // Each pass scans every entry for the smallest since value; on ties the first one met
            // in hash-map order is evicted.
            for (Map.Entry<UUID, Entry> row : byHunter.entrySet()) {
                if (row.getValue().since() < when) { when = row.getValue().since(); oldest = row.getKey(); }
            }
            byHunter.remove(oldest);
        }
        setDirty();
    }

    public void forget(UUID hunter) {
        if (byHunter.remove(hunter) != null) setDirty();
    }

    /** The instances somebody is away from, expired entries removed on the way. */
    public Set<UUID> protectedInstances() {
        long now = System.currentTimeMillis();
        // Uses >=, so an entry exactly 604,800,000 ms old is already dropped.
        if (byHunter.values().removeIf(entry -> now - entry.since() >= EXPIRY_MILLIS)) setDirty();
        // Several hunters bound to one instance yield a single id.
        Set<UUID> out = new HashSet<>();
        for (Entry entry : byHunter.values()) out.add(entry.instance());
        return out;
    }

    public static OfflineInstances load(CompoundTag tag, HolderLookup.Provider registries) {
        OfflineInstances data = new OfflineInstances();
        ListTag list = tag.getList("hunters", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.getCompound(i);
            // Rows lacking either UUID are skipped; a missing since reads as 0, so that entry
            // expires on the next protectedInstances call.
            if (row.hasUUID("hunter") && row.hasUUID("instance")) {
                data.byHunter.put(row.getUUID("hunter"),
                        new Entry(row.getUUID("instance"), row.getLong("since")));
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Entry> row : byHunter.entrySet()) {
            CompoundTag out = new CompoundTag();
            out.putUUID("hunter", row.getKey());
            out.putUUID("instance", row.getValue().instance());
            out.putLong("since", row.getValue().since());
            list.add(out);
        }
        tag.put("hunters", list);
        return tag;
    }
}
