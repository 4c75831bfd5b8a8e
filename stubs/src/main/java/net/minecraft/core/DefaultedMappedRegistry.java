// Stand-in for Minecraft's net.minecraft.core.DefaultedMappedRegistry (not served by any registry): only what slrdungeons calls.
package net.minecraft.core;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A {@link MappedRegistry} falling back to its default entry (e.g. minecraft:air) for unknown ids and values. */
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    @Override
    public ResourceLocation getDefaultKey() {
        return defaultKey;
    }

    @Nullable
    @Override
    public ResourceLocation getKey(T value) {
        ResourceLocation id = super.getKey(value);
        return id != null ? id : defaultKey;
    }

    @Nullable
    @Override
    public T get(@Nullable ResourceLocation id) {
        T value = id == null ? null : super.get(id);
        return value != null ? value : super.get(defaultKey);
    }
}
