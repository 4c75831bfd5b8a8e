// Stand-in for NeoForge's net.neoforged.neoforge.registries.RegisterEvent (not served by any registry): fired on each
// mod bus once per registry; DeferredRegister creates its entries while the event for its registry runs.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    @Nullable
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, @Nullable Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    /** The game registry this event fills, or null when the game has no registry under this key. */
    @Nullable
    public Registry<?> getRegistry() {
        return registry;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
        return key.equals(registryKey) ? (Registry<T>) registry : null;
    }

    /** Creates and registers one entry if this event is for {@code registryKey}; returns it, else null. */
    @Nullable
    public <T> T register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation name, Supplier<T> valueSupplier) {
        if (!this.registryKey.equals(registryKey)) {
            return null;
        }
        T value = valueSupplier.get();
        Registry<T> target = getRegistry(registryKey);
        if (target != null) {
            Registry.register(target, name, value);
        }
        return value;
    }
}
