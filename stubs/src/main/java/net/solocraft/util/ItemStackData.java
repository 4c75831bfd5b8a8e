// Stand-in for SoloCraft's net.solocraft.util.ItemStackData (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/** Item stacks as NBT (an empty stack saves as an empty compound). */
public final class ItemStackData {
    private ItemStackData() {}

    public static Tag save(ItemStack stack, HolderLookup.Provider registries) {
        return stack == null || stack.isEmpty() ? new CompoundTag() : stack.save(registries);
    }
}
