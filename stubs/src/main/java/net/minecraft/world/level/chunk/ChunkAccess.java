// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16 column of the level: the blocks set in it and its block entities. */
public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;
    protected final Map<Long, BlockState> blocks = new LinkedHashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    /** The state explicitly set at a position, or null when the level's default applies. */
    @Nullable
    public BlockState getSetState(BlockPos pos) {
        return blocks.get(pos.asLong());
    }

    /** Every position that was explicitly set in this chunk, packed as longs. */
    public Map<Long, BlockState> setStates() {
        return blocks;
    }
}
