// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityType (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The kind of a block entity and how to make one. */
public final class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = new BlockEntityType<>("chest", ChestBlockEntity::new);
    public static final BlockEntityType<BarrelBlockEntity> BARREL = new BlockEntityType<>("barrel", BarrelBlockEntity::new);
    public static final BlockEntityType<LecternBlockEntity> LECTERN = new BlockEntityType<>("lectern", LecternBlockEntity::new);
    public static final BlockEntityType<BeehiveBlockEntity> BEEHIVE = new BlockEntityType<>("beehive", BeehiveBlockEntity::new);
    public static final BlockEntityType<BrushableBlockEntity> BRUSHABLE_BLOCK =
            new BlockEntityType<>("brushable_block", BrushableBlockEntity::new);
    public static final BlockEntityType<StructureBlockEntity> STRUCTURE_BLOCK =
            new BlockEntityType<>("structure_block", StructureBlockEntity::new);

    private final String name;
    private final BlockEntitySupplier<? extends T> factory;

    /**
     * Minecraft's constructor also takes the set of valid blocks and the type is registered; this
     * stub keeps neither, so nothing checks a state against its type.
     */
    private BlockEntityType(String name, BlockEntitySupplier<? extends T> factory) {
        this.name = name;
        this.factory = factory;
    }

    public T create(BlockPos pos, BlockState state) {
        return factory.create(pos, state);
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
