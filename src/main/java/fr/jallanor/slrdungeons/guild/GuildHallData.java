/*
 * Keeps, per level, which guild has a hall and where its base lies, as a map from guild name to
 * position in the level's saved data. get returns the stored copy or an empty one. save and load
 * turn the map into a list of compounds, each holding the name and x, y, z, and read it back.
 * record and forget mark the data dirty so the next world save writes it.
 */
package fr.jallanor.slrdungeons.guild;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class GuildHallData extends SavedData {

    private static final String NAME = "slrdungeons_guild_halls";
    private static final String TAG_HALLS = "halls";
    private static final String TAG_GUILD = "guild";
    private static final String TAG_X = "x";
    private static final String TAG_Y = "y";
    private static final String TAG_Z = "z";

    /**
     * Keyed by guild name with one position per guild, so recording a guild again moves its hall.
     */
    private final Map<String, BlockPos> halls = new HashMap<>();

    public static GuildHallData get(ServerLevel level) {
        // Returns the instance the level's storage already holds, else reads it with load, else
        // builds an empty one; every caller shares that instance.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(GuildHallData::new, GuildHallData::load), NAME);
    }

    private static GuildHallData load(CompoundTag tag, HolderLookup.Provider lookup) {
        GuildHallData data = new GuildHallData();
        // A missing list reads as empty, so a new world starts with no halls; if two entries share
        // a name, the later one wins.
        ListTag list = tag.getList(TAG_HALLS, Tag.TAG_COMPOUND);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.getCompound(index);
            data.halls.put(entry.getString(TAG_GUILD),
                    new BlockPos(entry.getInt(TAG_X), entry.getInt(TAG_Y), entry.getInt(TAG_Z)));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        ListTag list = new ListTag();
        // Entries are written in HashMap order, which need not match the order the halls were
        // built.
        halls.forEach((guild, where) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString(TAG_GUILD, guild);
            entry.putInt(TAG_X, where.getX());
            entry.putInt(TAG_Y, where.getY());
            entry.putInt(TAG_Z, where.getZ());
            list.add(entry);
        });
        tag.put(TAG_HALLS, list);
        return tag;
    }

    public boolean has(String guild) {
        return halls.containsKey(guild);
    }

    public BlockPos where(String guild) {
        return halls.get(guild);
    }

    public int built() {
        return halls.size();
    }

    public Map<String, BlockPos> all() {
        // A read-only view over the live map, so later record or forget calls show through it.
        return Collections.unmodifiableMap(halls);
    }

    public void record(String guild, BlockPos where) {
        halls.put(guild, where);
        setDirty();
    }

    public void forget(String guild) {
        // Only an actual removal marks the data dirty.
        if (halls.remove(guild) != null) {
            setDirty();
        }
    }
}
