// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * The stand-in's only generator: a flat floor. Every column is bedrock at the bottom, stone up to
 * {@link #FLOOR_TOP}, air above.
 */
public class ChunkGenerator {
    /** The y of the topmost stone block; players stand at FLOOR_TOP + 1. */
    public static final int FLOOR_TOP = -1;

    public BlockState getFloorState(int y, int minY) {
        if (y == minY) {
            return Blocks.BEDROCK.defaultBlockState();
        }
        return y <= FLOOR_TOP ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return FLOOR_TOP + 1;
    }

    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        int minY = level.getMinBuildHeight();
        BlockState[] column = new BlockState[level.getHeight()];
        for (int i = 0; i < column.length; i++) {
            column[i] = getFloorState(minY + i, minY);
        }
        return new NoiseColumn(minY, column);
    }

    public int getSeaLevel() {
        return 63;
    }

    public int getMinY() {
        return -64;
    }

    public int getGenDepth() {
        return 384;
    }
}
