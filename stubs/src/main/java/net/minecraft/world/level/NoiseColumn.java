// Stand-in for Minecraft's net.minecraft.world.level.NoiseColumn (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level;

import net.minecraft.world.level.block.state.BlockState;

/** One column of generated blocks, from minY upward. */
public final class NoiseColumn {
    private final int minY;
    private final BlockState[] column;

    public NoiseColumn(int minY, BlockState[] column) {
        this.minY = minY;
        this.column = column;
    }

    public BlockState getBlock(int y) {
        int index = y - minY;
        return index >= 0 && index < column.length ? column[index] : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }
}
