/*
 * Stores every player's retinue, keyed by UUID, as one saved-data object held by the overworld.
 * get loads it from disk or creates it. Each entry is saved as a compound holding the player's
 * UUID and that player's Retinue.save output, and load parses it back the same way. retinueOf adds
 * an empty retinue on first use.
 */
package fr.jallanor.slrdungeons.guild;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-saved storage binding every player's {@link Retinue}. Attached to the
 * overworld's {@code DimensionDataStorage}, so a retinue survives restarts.
 */
public final class RetinueData extends SavedData {

    /**
     * The storage name under which this data is saved; changing it would leave existing saved
     * retinues unread.
     */
    private static final String NAME = "slrdungeons_retinues";
    private static final String TAG_ENTRIES = "retinues";
    private static final String TAG_PLAYER = "player";
    private static final String TAG_RETINUE = "retinue";

    private final Map<UUID, Retinue> retinues = new HashMap<>();

    public static RetinueData get(ServerLevel level) {
        // Always the overworld's storage, whatever level is passed in, so every dimension shares
        // one map.
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(RetinueData::new, RetinueData::load), NAME);
    }

    private static RetinueData load(CompoundTag tag, HolderLookup.Provider registries) {
        RetinueData data = new RetinueData();
        ListTag list = tag.getList(TAG_ENTRIES, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Entries are put in list order, so a repeated UUID keeps the later retinue.
            data.retinues.put(entry.getUUID(TAG_PLAYER), Retinue.load(entry.getCompound(TAG_RETINUE)));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        // HashMap iteration order is unspecified, so the saved list order carries no meaning.
        retinues.forEach((player, retinue) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID(TAG_PLAYER, player);
            entry.put(TAG_RETINUE, retinue.save());
            list.add(entry);
        });
        tag.put(TAG_ENTRIES, list);
        return tag;
    }

    /** Reads a player's retinue, creating an empty one if absent. */
    public Retinue retinueOf(UUID playerId) {
        // A new empty retinue is stored in the map, so later calls return the same instance.
        return retinues.computeIfAbsent(playerId, id -> new Retinue());
    }

    /** Every retinue, read-only. */
    public Map<UUID, Retinue> all() {
        // Read-only view of the live map; it reflects retinues added later.
        return Collections.unmodifiableMap(retinues);
    }
}
