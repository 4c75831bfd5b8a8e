// Stand-in for Minecraft's net.minecraft.world.entity.Display (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** An entity that only shows something (a block, an item or text); its look is kept as saved data. */
public abstract class Display extends Entity {

    private CompoundTag look = new CompoundTag();

    public Display(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    /** The display settings as loaded (transformation, brightness, billboard...). */
    public CompoundTag displaySettings() {
        return look;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Keeps the tag unparsed and writes back each key a subclass did not write; Minecraft
        // parses each display setting into fields and saves those.
        look = tag.copy();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        for (String key : look.getAllKeys()) {
            if (!tag.contains(key)) {
                tag.put(key, look.get(key).copy());
            }
        }
    }

    /** Shows a block. */
    public static class BlockDisplay extends Display {
        private BlockState blockState = Blocks.AIR.defaultBlockState();

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public BlockState getBlockState() {
            return blockState;
        }

        public void setBlockState(BlockState state) {
            this.blockState = state;
        }

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            if (tag.contains("block_state", 10)) {
                setBlockState(net.minecraft.nbt.NbtUtils.readBlockState(
                        net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup(), tag.getCompound("block_state")));
            }
        }

        @Override
        protected void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            tag.put("block_state", net.minecraft.nbt.NbtUtils.writeBlockState(blockState));
        }
    }

    /** Shows an item. */
    public static class ItemDisplay extends Display {
        /**
         * No item is loaded or saved here, unlike Minecraft, so after loading the stack stays
         * empty.
         */
        private ItemStack itemStack = ItemStack.EMPTY;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public ItemStack getItemStack() {
            return itemStack;
        }

        public void setItemStack(ItemStack stack) {
            this.itemStack = stack;
        }
    }

    /** Shows text. */
    public static class TextDisplay extends Display {
        private Component text = Component.empty();

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public Component getText() {
            return text;
        }

        public void setText(Component text) {
            this.text = text;
        }

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            // Minecraft parses this as a JSON text component; here the raw string becomes literal
            // text.
            if (tag.contains("text")) {
                text = Component.literal(tag.getString("text"));
            }
        }
    }
}
