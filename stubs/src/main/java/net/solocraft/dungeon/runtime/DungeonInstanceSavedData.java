// Stand-in for SoloCraft's net.solocraft.dungeon.runtime.DungeonInstanceSavedData (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.dungeon.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/** The server's dungeon instances (one record per generated dungeon run), saved with the overworld. */
public class DungeonInstanceSavedData extends SavedData {

    public static final String NAME = "sololeveling_dungeon_instances";

    private final Map<UUID, Instance> instances = new LinkedHashMap<>();

    public DungeonInstanceSavedData() {}

    public static DungeonInstanceSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(DungeonInstanceSavedData::new, DungeonInstanceSavedData::load), NAME);
    }

    public static DungeonInstanceSavedData get(ServerLevel level) {
        return get(level.getServer());
    }

    /** Adds (or replaces) an instance record. */
    public Instance add(Instance instance) {
        instances.put(instance.id(), instance);
        setDirty();
        return instance;
    }

    public Optional<Instance> getInstance(UUID id) {
        return Optional.ofNullable(id == null ? null : instances.get(id));
    }

    public Collection<Instance> listInstances() {
        return Collections.unmodifiableCollection(new ArrayList<>(instances.values()));
    }

    /** Removes completed instances nobody is in any more; returns how many went. */
    public int pruneCompletedEmptyInstances() {
        int before = instances.size();
        instances.values().removeIf(instance -> instance.completed() && instance.participants().isEmpty());
        int removed = before - instances.size();
        if (removed > 0) setDirty();
        return removed;
    }

    public void remove(UUID id) {
        if (instances.remove(id) != null) setDirty();
    }

    public int size() {
        return instances.size();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Instance instance : instances.values()) list.add(instance.save());
        tag.put("instances", list);
        return tag;
    }

    public static DungeonInstanceSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        DungeonInstanceSavedData data = new DungeonInstanceSavedData();
        ListTag list = tag.getList("instances", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            Instance instance = Instance.load(list.getCompound(i));
            data.instances.put(instance.id(), instance);
        }
        return data;
    }

    static CompoundTag pos(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        return tag;
    }

    static BlockPos pos(CompoundTag tag) {
        return new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
    }

    /** One dungeon run: where it is, who is in it, its rooms, and whether it was cleared. */
    public static class Instance {
        private final UUID id;
        @Nullable private final ResourceLocation dungeonId;
        private final ResourceKey<Level> dimension;
        private final long createdGameTime;
        private final int effectiveLevel;
        private final boolean arena;
        private boolean completed;
        private final Set<UUID> participants = new LinkedHashSet<>();
        @Nullable private BlockPos playerStart;
        private final List<Bounds> occupiedVolumes = new ArrayList<>();
        private final List<Bounds> carvedConnections = new ArrayList<>();
        private final List<PlacedRoom> rooms = new ArrayList<>();

        public Instance(UUID id, @Nullable ResourceLocation dungeonId, ResourceKey<Level> dimension, long createdGameTime,
                        int effectiveLevel, boolean arena) {
            this.id = id;
            this.dungeonId = dungeonId;
            this.dimension = dimension;
            this.createdGameTime = createdGameTime;
            this.effectiveLevel = effectiveLevel;
            this.arena = arena;
        }

        public UUID id() { return id; }
        @Nullable public ResourceLocation dungeonId() { return dungeonId; }
        public ResourceKey<Level> dimension() { return dimension; }
        public long createdGameTime() { return createdGameTime; }
        public int effectiveLevel() { return effectiveLevel; }
        /** Whether this run is a Red Gate arena (see {@link SnowRedGateArenaManager}). */
        public boolean arena() { return arena; }
        public boolean completed() { return completed; }
        public void setCompleted(boolean completed) { this.completed = completed; }
        public Collection<UUID> participants() { return Collections.unmodifiableSet(participants); }
        public void addParticipant(UUID player) { participants.add(player); }
        public void removeParticipant(UUID player) { participants.remove(player); }
        public Optional<BlockPos> playerStart() { return Optional.ofNullable(playerStart); }
        public void setPlayerStart(@Nullable BlockPos start) { this.playerStart = start; }
        public List<Bounds> occupiedVolumes() { return occupiedVolumes; }
        public List<Bounds> carvedConnections() { return carvedConnections; }
        public List<PlacedRoom> rooms() { return rooms; }

        /** Places a room: recorded, and its bounds count as an occupied volume. */
        public void addRoom(PlacedRoom room) {
            rooms.add(room);
            occupiedVolumes.add(room.bounds());
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", id);
            if (dungeonId != null) tag.putString("dungeon", dungeonId.toString());
            tag.putString("dimension", dimension.location().toString());
            tag.putLong("created", createdGameTime);
            tag.putInt("level", effectiveLevel);
            tag.putBoolean("arena", arena);
            tag.putBoolean("completed", completed);
            ListTag people = new ListTag();
            for (UUID participant : participants) {
                CompoundTag one = new CompoundTag();
                one.putUUID("id", participant);
                people.add(one);
            }
            tag.put("participants", people);
            if (playerStart != null) tag.put("start", pos(playerStart));
            ListTag roomList = new ListTag();
            for (PlacedRoom room : rooms) {
                CompoundTag one = room.bounds().save();
                one.putString("room", room.roomId());
                roomList.add(one);
            }
            tag.put("rooms", roomList);
            ListTag carved = new ListTag();
            for (Bounds bounds : carvedConnections) carved.add(bounds.save());
            tag.put("carved", carved);
            return tag;
        }

        static Instance load(CompoundTag tag) {
            ResourceLocation dungeon = tag.contains("dungeon") ? ResourceLocation.tryParse(tag.getString("dungeon")) : null;
            ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("dimension")));
            Instance instance = new Instance(tag.getUUID("id"), dungeon, dimension, tag.getLong("created"),
                    tag.getInt("level"), tag.getBoolean("arena"));
            instance.completed = tag.getBoolean("completed");
            ListTag people = tag.getList("participants", Tag.TAG_COMPOUND);
            for (int i = 0; i < people.size(); i++) instance.participants.add(people.getCompound(i).getUUID("id"));
            if (tag.contains("start")) instance.playerStart = pos(tag.getCompound("start"));
            ListTag roomList = tag.getList("rooms", Tag.TAG_COMPOUND);
            for (int i = 0; i < roomList.size(); i++) {
                CompoundTag one = roomList.getCompound(i);
                instance.addRoom(new PlacedRoom(Bounds.load(one), one.getString("room")));
            }
            ListTag carved = tag.getList("carved", Tag.TAG_COMPOUND);
            for (int i = 0; i < carved.size(); i++) instance.carvedConnections.add(Bounds.load(carved.getCompound(i)));
            return instance;
        }
    }

    /** An axis-aligned block box, corners inclusive. */
    public static class Bounds {
        private final BlockPos min;
        private final BlockPos max;

        public Bounds(BlockPos a, BlockPos b) {
            this.min = new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
            this.max = new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
        }

        public BlockPos min() { return min; }
        public BlockPos max() { return max; }
        public int sizeX() { return max.getX() - min.getX() + 1; }
        public int sizeY() { return max.getY() - min.getY() + 1; }
        public int sizeZ() { return max.getZ() - min.getZ() + 1; }

        public boolean contains(BlockPos pos) {
            return pos.getX() >= min.getX() && pos.getX() <= max.getX()
                    && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                    && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.put("min", pos(min));
            tag.put("max", pos(max));
            return tag;
        }

        static Bounds load(CompoundTag tag) {
            return new Bounds(pos(tag.getCompound("min")), pos(tag.getCompound("max")));
        }
    }

    /** A room placed in an instance. */
    public static class PlacedRoom {
        private final Bounds bounds;
        private final String roomId;

        public PlacedRoom(Bounds bounds, String roomId) {
            this.bounds = bounds;
            this.roomId = roomId;
        }

        public Bounds bounds() { return bounds; }
        public String roomId() { return roomId; }
    }
}
