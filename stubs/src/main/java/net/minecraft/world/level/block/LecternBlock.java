// Stand-in for Minecraft's net.minecraft.world.level.block.LecternBlock (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class LecternBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty HAS_BOOK = BlockStateProperties.HAS_BOOK;

    public LecternBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(HAS_BOOK, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HAS_BOOK);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LecternBlockEntity(pos, state);
    }

    /** Puts one of the book into an empty lectern; false when there is no bookless lectern there. */
    public static boolean tryPlaceBook(@Nullable Entity entity, Level level, BlockPos pos, BlockState state, ItemStack book) {
        // Minecraft returns true whenever HAS_BOOK is false and places the book only on the server
        // side, but this stub returns false when no lectern block entity is found and places on
        // either side.
        if (state.getValue(HAS_BOOK) || !(level.getBlockEntity(pos) instanceof LecternBlockEntity lectern)) {
            return false;
        }
        lectern.setBook(book.split(1));
        level.setBlock(pos, state.setValue(HAS_BOOK, true), UPDATE_ALL);
        return true;
    }
}
