// Stand-in for Minecraft's net.minecraft.world.level.block.SkullBlock (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;


/**
 * Minecraft's skull keeps a block entity, but this stub is a plain Block with no newBlockEntity.
 */
public class SkullBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty ROTATION = BlockStateProperties.ROTATION_16;

    public SkullBlock(Properties properties) {
        super(properties);

    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(ROTATION);
    }
}
