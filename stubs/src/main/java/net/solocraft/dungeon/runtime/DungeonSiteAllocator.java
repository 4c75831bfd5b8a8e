// Stand-in for SoloCraft's net.solocraft.dungeon.runtime.DungeonSiteAllocator (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.dungeon.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Books dungeon sites. Sites lie on a grid far out ({@link #ORIGIN} + index * {@link #SPACING} on x and z, at
 * y {@link #SITE_Y}); each pool hands the lowest free index to a new owner, and an owner keeps its site until released.
 * Bookings are saved per level. A spot off the grid was aimed by the old (random) scheme: a legacy site.
 */
public final class DungeonSiteAllocator {

    public static final int ORIGIN = 1_000_000;
    public static final int SPACING = 1024;
    public static final int COLUMNS = 256;
    public static final int SITE_Y = 64;
    public static final int CAPACITY = COLUMNS * COLUMNS;

    private DungeonSiteAllocator() {}

    /** The site booked for {@code owner} in {@code pool} (the same one again if it already has one); null when full. */
    @Nullable
    public static synchronized BlockPos claim(ServerLevel level, String pool, UUID owner) {
        Bookings bookings = Bookings.get(level);
        Map<UUID, Integer> taken = bookings.pool(pool);
        Integer held = taken.get(owner);
        if (held != null) return siteAt(held);
        java.util.Set<Integer> used = new java.util.HashSet<>(taken.values());
        for (int index = 0; index < CAPACITY; index++) {
            if (!used.contains(index)) {
                taken.put(owner, index);
                bookings.setDirty();
                return siteAt(index);
            }
        }
        return null;
    }

    public static synchronized void release(ServerLevel level, String pool, UUID owner) {
        Bookings bookings = Bookings.get(level);
        if (bookings.pool(pool).remove(owner) != null) bookings.setDirty();
    }

    /** True for a spot that is not one of the grid's sites. */
    public static boolean isLegacySite(double x, double z) {
        return indexOf(x, z) < 0;
    }

    static BlockPos siteAt(int index) {
        return new BlockPos(ORIGIN + (index % COLUMNS) * SPACING, SITE_Y, ORIGIN + (index / COLUMNS) * SPACING);
    }

    static int indexOf(double x, double z) {
        double cx = (x - ORIGIN) / SPACING;
        double cz = (z - ORIGIN) / SPACING;
        if (cx != Math.floor(cx) || cz != Math.floor(cz) || cx < 0 || cz < 0 || cx >= COLUMNS || cz >= COLUMNS) return -1;
        return (int) cz * COLUMNS + (int) cx;
    }

    /** The bookings of one level: pool -> owner -> site index. */
    public static final class Bookings extends SavedData {
        static final String NAME = "sololeveling_dungeon_sites";
        private final Map<String, Map<UUID, Integer>> pools = new TreeMap<>();

        static Bookings get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(Bookings::new, Bookings::load), NAME);
        }

        Map<UUID, Integer> pool(String pool) {
            return pools.computeIfAbsent(pool, k -> new HashMap<>());
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            for (Map.Entry<String, Map<UUID, Integer>> pool : pools.entrySet()) {
                CompoundTag owners = new CompoundTag();
                pool.getValue().forEach((owner, index) -> owners.putInt(owner.toString(), index));
                tag.put(pool.getKey(), owners);
            }
            return tag;
        }

        static Bookings load(CompoundTag tag, HolderLookup.Provider registries) {
            Bookings bookings = new Bookings();
            for (String pool : tag.getAllKeys()) {
                CompoundTag owners = tag.getCompound(pool);
                for (String owner : owners.getAllKeys()) {
                    bookings.pool(pool).put(UUID.fromString(owner), owners.getInt(owner));
                }
            }
            return bookings;
        }
    }
}
