// Stand-in for Minecraft's net.minecraft.world.level.block.entity.LecternBlockEntity (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Clearable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** The book a lectern holds. */
public class LecternBlockEntity extends BlockEntity implements Clearable {
    private ItemStack book = ItemStack.EMPTY;

    public LecternBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.LECTERN, pos, state);
    }

    public ItemStack getBook() {
        return book;
    }

    public boolean hasBook() {
        return !book.isEmpty();
    }

    public void setBook(ItemStack book) {
        this.book = book;
        setChanged();
    }

    @Override
    public void clearContent() {
        setBook(ItemStack.EMPTY);
    }
}
