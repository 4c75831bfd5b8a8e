// Part of the NeoForge stand-in (no real counterpart): finds the game's registry for a registry key through
// BuiltInRegistries.REGISTRY.
package net.neoforged.neoforge.registries;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

final class RegistryAccessHelper {
    private RegistryAccessHelper() {
    }

    /** The game registry with this key, or null when BuiltInRegistries has none. */
    @Nullable
    @SuppressWarnings("unchecked")
    static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> registryKey) {
        return (Registry<T>) registry(registryKey.location());
    }

    @Nullable
    static Registry<?> registry(ResourceLocation registryName) {
        return BuiltInRegistries.REGISTRY.get(registryName);
    }

    /** The entry with this key in the game's registry, or null. */
    @Nullable
    @SuppressWarnings("unchecked")
    static <R> R lookup(ResourceKey<R> key) {
        Registry<?> registry = registry(key.registry());
        return registry == null ? null : (R) registry.get(key.location());
    }
}
