// Stand-in for Minecraft's net.minecraft.core.RegistryAccess (not served by any registry): only what slrdungeons calls.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

/** Access to a set of registries by their keys. */
public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = new ImmutableRegistryAccess(List.of()).freeze();

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> registryKey);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> registryKey) {
        return this.<E>registry(registryKey)
                .orElseThrow(() -> new IllegalStateException("Missing registry: " + registryKey));
    }

    Stream<RegistryEntry<?>> registries();

    @Override
    default Stream<ResourceKey<? extends Registry<?>>> listRegistries() {
        return registries().map(RegistryEntry::key);
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(
            ResourceKey<? extends Registry<? extends T>> registryKey) {
        return this.<T>registry(registryKey).map(Registry::asLookup);
    }

    default Frozen freeze() {
        // Only gathers the same registry objects into a fixed set. The game's version also freezes
        // each registry it gathers, while here those registries stay open to new entries.
        return new ImmutableRegistryAccess(registries().map(RegistryEntry::value).toList()).freeze();
    }

    /** A registry access made from every registry held in a registry of registries. */
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new Frozen() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> registryKey) {
                Registry<Registry<?>> all = (Registry<Registry<?>>) registries;
                return Optional.ofNullable((Registry<E>) all.get(registryKey.location()));
            }

            @Override
            public Stream<RegistryEntry<?>> registries() {
                return registries.stream().map(RegistryEntry::fromUntyped);
            }
        };
    }

    /** A registry access whose registries can no longer change set. */
    interface Frozen extends RegistryAccess {
        @Override
        default Frozen freeze() {
            return this;
        }
    }

    /** One registry with its key. */
    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
        @SuppressWarnings({"unchecked", "rawtypes"})
        static <T> RegistryEntry<T> fromUntyped(Registry<?> registry) {
            return new RegistryEntry<>((ResourceKey) registry.key(), (Registry) registry);
        }
    }

    /** A fixed set of registries. */
    class ImmutableRegistryAccess implements RegistryAccess {
        private final Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            for (Registry<?> registry : registries) {
                this.registries.put(registry.key(), registry);
            }
        }

        public ImmutableRegistryAccess(Stream<? extends Registry<?>> registries) {
            this(registries.toList());
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> registryKey) {
            return Optional.ofNullable((Registry<E>) registries.get(registryKey));
        }

        @Override
        public Stream<RegistryEntry<?>> registries() {
            return registries.values().stream().map(RegistryEntry::fromUntyped);
        }

        public Frozen freeze() {
            ImmutableRegistryAccess self = this;
            return new Frozen() {
                @Override
                public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> registryKey) {
                    return self.registry(registryKey);
                }

                @Override
                public Stream<RegistryEntry<?>> registries() {
                    return self.registries();
                }
            };
        }
    }
}
