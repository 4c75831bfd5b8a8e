// Stand-in for Minecraft's net.minecraft.core.DefaultedRegistry (not served by any registry): only what slrdungeons calls.
package net.minecraft.core;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;

/** A registry with a default entry, answered for unknown ids once that entry is registered. */
public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation getDefaultKey();

    @Override
    @Nullable
    ResourceLocation getKey(T value);

    @Override
    @Nullable
    T get(@Nullable ResourceLocation id);
}
