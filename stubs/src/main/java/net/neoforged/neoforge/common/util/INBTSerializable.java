// Stand-in for NeoForge's net.neoforged.neoforge.common.util.INBTSerializable (not served by any registry): what the
// stand-ins call. Something written to and read back from an NBT tag (a serializable data attachment's value).
package net.neoforged.neoforge.common.util;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;

public interface INBTSerializable<T extends Tag> {
    T serializeNBT(HolderLookup.Provider provider);

    void deserializeNBT(HolderLookup.Provider provider, T nbt);
}
