/*
 * Stores every domain keyed by owner UUID as saved data in the overworld's storage. It answers
 * point and chunk lookups through a lazily built index that maps dimension to chunk to the domains
 * whose bounding square covers that chunk. at() takes a chunk's candidates and then runs the exact
 * circle test. put, remove and changed clear the index and mark the data dirty, so code that edits
 * a Domain in place must call changed() afterwards for both the index and the save to catch up.
 * Unreadable records are skipped with a warning on load.
 */
package fr.jallanor.slrdungeons.domain;

import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The server's Domains, saved with the overworld's data storage ({@code slrdungeons_domains}).
 */
public final class DomainData extends SavedData {

    /**
     * The key the data storage files this data under. A different value would read as a new, empty
     * DomainData.
     */
    private static final String NAME = "slrdungeons_domains";

    /** One domain per player. */
    private final Map<UUID, Domain> byOwner = new LinkedHashMap<>();

    /** Chunk → the domains whose circle touches it. Rebuilt lazily after any change. */
    @Nullable
    private Map<ResourceKey<Level>, Map<Long, List<Domain>>> index;

    /**
     * Creates an empty instance through the constructor when nothing is stored yet; otherwise it
     * is read through load.
     */
    public static DomainData get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(DomainData::new, DomainData::load), NAME);
    }

    @Nullable
    public Domain of(UUID owner) { return owner == null ? null : byOwner.get(owner); }

    /**
     * Read-only view over the live values, in insertion order.
     */
    public Collection<Domain> all() { return Collections.unmodifiableCollection(byOwner.values()); }

    public boolean isEmpty() { return byOwner.isEmpty(); }

    /** The domain containing this point, if any. */
    @Nullable
    public Domain at(ResourceKey<Level> level, double x, double z) {
        // Returns early so that an empty world never builds the index.
        if (byOwner.isEmpty()) return null;
        Map<Long, List<Domain>> chunks = index().get(level);
        if (chunks == null) return null;
        // Floors before shifting so negative coordinates land in the right chunk. For x=-0.5, the
        // floor is -1, and -1>>4 gives chunk -1; a plain (int) cast would give 0 and the wrong
        // chunk.
        List<Domain> here = chunks.get(ChunkPos.asLong((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4));
        if (here == null) return null;
        for (Domain d : here) if (d.contains(level, x, z)) return d;
        return null;
    }

    @Nullable
    public Domain at(ResourceKey<Level> level, BlockPos pos) {
        // Looks up the block's middle, matching Domain.contains(level, pos).
        return at(level, pos.getX() + 0.5, pos.getZ() + 0.5);
    }

    /** Domains whose circle touches a chunk — built once on the index and shared, not allocated per call. */
    public List<Domain> touching(ResourceKey<Level> level, int chunkX, int chunkZ) {
        // The returned list is the index's own ArrayList, so changing it would alter later lookups
        // until the next rebuild.
        if (byOwner.isEmpty()) return List.of();
        Map<Long, List<Domain>> here = index().get(level);
        List<Domain> list = here == null ? null : here.get(ChunkPos.asLong(chunkX, chunkZ));
        return list == null ? List.of() : list;
    }

    /**
     * Another player's domain that would overlap a circle at this centre.
     * The given owner's own domain is skipped.
     */
    @Nullable
    public Domain overlapping(@Nullable UUID skipOwner, ResourceKey<Level> level, BlockPos centre, int radius) {
        // Scans every domain rather than the index, because the proposed circle may cover chunks
        // that have no entry. A null skipOwner matches no owner, so nothing is skipped.
        for (Domain d : byOwner.values()) {
            if (d.owner().equals(skipOwner)) continue;
            if (d.overlaps(level, centre, radius)) return d;
        }
        return null;
    }

    /**
     * World key → chunk → domains, built from every chunk each domain's bounding square covers.
     */
    private Map<ResourceKey<Level>, Map<Long, List<Domain>>> index() {
        // Reads the field once, so the null check and the return use the same map.
        Map<ResourceKey<Level>, Map<Long, List<Domain>>> map = index;
        if (map != null) return map;
        map = new HashMap<>();
        for (Domain d : byOwner.values()) {
            Map<Long, List<Domain>> buckets = map.computeIfAbsent(d.dimension(), k -> new HashMap<>());
            BlockPos c = d.centre();
            int r = d.radius();
            // Covers the bounding square in chunks. For centre x=100 and r=16, the range is
            // 84>>4=5 to 116>>4=7, so chunks 5 to 7. Corner chunks the circle misses still list
            // the domain, which is why at() re-tests contains.
            for (int cx = (c.getX() - r) >> 4; cx <= (c.getX() + r) >> 4; cx++)
                for (int cz = (c.getZ() - r) >> 4; cz <= (c.getZ() + r) >> 4; cz++)
                    buckets.computeIfAbsent(ChunkPos.asLong(cx, cz), k -> new ArrayList<>(1)).add(d);
        }
        index = map;
        return map;
    }

    /**
     * Replaces any earlier domain of the same owner.
     */
    public void put(Domain d) { byOwner.put(d.owner(), d); changed(); }

    @Nullable
    public Domain remove(UUID owner) {
        Domain removed = byOwner.remove(owner);
        if (removed != null) changed();
        return removed;
    }

    /** Any edit invalidates the spatial index and marks the data dirty. */
    public void changed() { index = null; setDirty(); }

    // ── NBT ───────────────────────────────────────────────────────────────

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (Domain d : byOwner.values()) list.add(d.save());
        tag.put("domains", list);
        return tag;
    }

    /**
     * No changed() call is needed here, because the index starts null and is built on first use.
     * When two records share an owner, the later one wins.
     */
    public static DomainData load(CompoundTag tag, HolderLookup.Provider provider) {
        DomainData data = new DomainData();
        ListTag list = tag.getList("domains", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            Domain d = Domain.load(list.getCompound(i));
            // A single bad record is dropped and the rest still load.
            if (d == null) { SlrLog.warn("Domains: skipped an unreadable domain record"); continue; }
            data.byOwner.put(d.owner(), d);
        }
        return data;
    }
}
