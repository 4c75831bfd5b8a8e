// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache (not served by any registry): only what slrdungeons calls.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * A server level's chunk source. Every chunk of the stand-in world is available at once, so
 * tickets are only counted (per chunk) to show what the mod keeps loaded.
 */
public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final Map<ChunkPos, Integer> tickets = new HashMap<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, long seed) {
        this.level = level;
        this.generator = generator;
        this.randomState = new RandomState(seed);
    }

    public ServerLevel getLevel() {
        return level;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    @Nullable
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getChunk(chunkX, chunkZ);
    }

    public LevelChunk getChunk(int chunkX, int chunkZ, boolean load) {
        return level.getChunk(chunkX, chunkZ);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.merge(pos, 1, Integer::sum);
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {
        addRegionTicket(type, pos, distance, value);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.computeIfPresent(pos, (key, count) -> count <= 1 ? null : count - 1);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {
        removeRegionTicket(type, pos, distance, value);
    }

    /** How many tickets hold a chunk (stand-in inspection helper). */
    public int ticketCount(ChunkPos pos) {
        return tickets.getOrDefault(pos, 0);
    }

    public void move(ServerPlayer player) {
    }

    public int getLoadedChunksCount() {
        return tickets.size();
    }

    public void save(boolean flush) {
    }
}
