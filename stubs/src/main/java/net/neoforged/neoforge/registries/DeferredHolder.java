// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder (not served by any registry): only what
// slrdungeons calls. A holder for a registry entry by id; bound when its DeferredRegister handles the registry
// event, or, for ids registered elsewhere, found in the game's registry on first access.
package net.neoforged.neoforge.registries;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    @Nullable
    private R value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = Objects.requireNonNull(key);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey,
            ResourceLocation valueName) {
        return create(ResourceKey.create(registryKey, valueName));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    /** The registered object; throws NullPointerException while it is not registered yet. */
    @Override
    public R value() {
        R bound = resolve();
        if (bound == null) {
            throw new NullPointerException("Trying to access unbound value: " + key);
        }
        return bound;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        return (T) value();
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    public ResourceLocation getRegistryName() {
        return key.registry();
    }

    @Override
    public boolean isBound() {
        return resolve() != null;
    }

    public Optional<T> asOptional() {
        return isBound() ? Optional.of(get()) : Optional.empty();
    }

    @Override
    public boolean is(ResourceLocation id) {
        return key.location().equals(id);
    }

    @Override
    public boolean is(ResourceKey<R> other) {
        return key.equals(other);
    }

    @Override
    public boolean is(Predicate<ResourceKey<R>> predicate) {
        return predicate.test(key);
    }

    /** Tags live on the game registry's holder for the same key. */
    @Override
    public boolean is(TagKey<R> tag) {
        return registryHolder().map(holder -> holder.is(tag)).orElse(false);
    }

    @Override
    public Stream<TagKey<R>> tags() {
        return registryHolder().map(Holder::tags).orElseGet(Stream::empty);
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public Kind kind() {
        return Kind.REFERENCE;
    }

    /** The game registry's own holder for this key, if the registry exists and has it. */
    public Optional<Holder.Reference<R>> getDelegate() {
        return registryHolder();
    }

    @SuppressWarnings("unchecked")
    private Optional<Holder.Reference<R>> registryHolder() {
        Registry<R> registry = (Registry<R>) RegistryAccessHelper.registry(key.registry());
        return registry == null ? Optional.empty() : registry.getHolder(key);
    }

    /** Called by DeferredRegister when the registry event creates the entry. */
    void bind(R registered) {
        this.value = registered;
    }

    @Nullable
    private R resolve() {
        if (value == null) {
            value = RegistryAccessHelper.lookup(key);
        }
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof DeferredHolder<?, ?> other && other.key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
