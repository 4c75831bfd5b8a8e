// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.EntityCapability (not served by any registry): only what slrdungeons and the stand-ins call.
// Created by helper G (solocraft) because it was missing; owner: B-neoforge.
package net.neoforged.neoforge.capabilities;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * A capability looked up on entities: {@code entity.getCapability(cap, context)} asks each registered provider in
 * turn and returns the first non-null answer, or null.
 */
public final class EntityCapability<T, C> {

    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;
    private final List<BiFunction<Entity, C, T>> providers = new CopyOnWriteArrayList<>();

    private EntityCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    public static <T, C> EntityCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return new EntityCapability<>(name, typeClass, contextClass);
    }

    public static <T> EntityCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Void.class);
    }

    public ResourceLocation name() {
        return name;
    }

    public Class<T> typeClass() {
        return typeClass;
    }

    public Class<C> contextClass() {
        return contextClass;
    }

    /** Adds a provider (what RegisterCapabilitiesEvent.registerEntity does in the real game, for every entity type). */
    public void registerProvider(BiFunction<Entity, C, T> provider) {
        providers.add(provider);
    }

    /** The capability's value on {@code entity}, or null when no provider gives one. Entity.getCapability delegates here. */
    @Nullable
    public T getCapability(Entity entity, @Nullable C context) {
        for (BiFunction<Entity, C, T> provider : providers) {
            T value = provider.apply(entity, context);
            if (value != null) return value;
        }
        return null;
    }
}
