// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiManager (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;

/** The points of interest of a level, kept by position (added when such blocks are placed). */
public class PoiManager {

    /**
     * Every record sits in one flat map, and each query scans all of them in insertion order. The
     * real manager keeps records per chunk section and loads them with the chunks.
     */
    private final Map<BlockPos, PoiRecord> records = new LinkedHashMap<>();

    public void add(BlockPos pos, Holder<PoiType> type) {
        records.put(pos.immutable(), new PoiRecord(pos, type));
    }

    public void remove(BlockPos pos) {
        records.remove(pos);
    }

    public boolean existsAtPosition(net.minecraft.resources.ResourceKey<PoiType> type, BlockPos pos) {
        PoiRecord record = records.get(pos);
        return record != null && record.getPoiType().is(type);
    }

    public Stream<PoiRecord> getInChunk(Predicate<Holder<PoiType>> typeFilter, ChunkPos chunk, Occupancy occupancy) {
        return records.values().stream()
                .filter(record -> (record.getPos().getX() >> 4) == chunk.x && (record.getPos().getZ() >> 4) == chunk.z)
                .filter(record -> typeFilter.test(record.getPoiType()))
                .filter(record -> occupancy.getTest().test(record));
    }

    public Stream<PoiRecord> getInRange(Predicate<Holder<PoiType>> typeFilter, BlockPos pos, int distance,
            Occupancy occupancy) {
        double max = (double) distance * distance;
        return records.values().stream()
                .filter(record -> record.getPos().distSqr(pos) <= max)
                .filter(record -> typeFilter.test(record.getPoiType()))
                .filter(record -> occupancy.getTest().test(record));
    }

    /** Which records a search includes by occupancy. */
    public enum Occupancy {
        HAS_SPACE(PoiRecord::hasSpace),
        IS_OCCUPIED(PoiRecord::isOccupied),
        ANY(record -> true);

        private final Predicate<? super PoiRecord> test;

        Occupancy(Predicate<? super PoiRecord> test) {
            this.test = test;
        }

        public Predicate<? super PoiRecord> getTest() {
            return test;
        }
    }
}
