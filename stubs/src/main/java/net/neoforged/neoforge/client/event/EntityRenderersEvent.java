// Stand-in for NeoForge's net.neoforged.neoforge.client.event.EntityRenderersEvent (not served by any registry): only what slrdungeons calls.
package net.neoforged.neoforge.client.event;

import java.util.function.BiConsumer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus events about entity renderers. */
public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    protected EntityRenderersEvent() {
    }

    /** Registers the renderer provider of each entity type. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final BiConsumer<EntityType<?>, EntityRendererProvider<?>> sink;

        public RegisterRenderers(BiConsumer<EntityType<?>, EntityRendererProvider<?>> sink) {
            this.sink = sink;
        }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType,
                EntityRendererProvider<T> provider) {
            sink.accept(entityType, provider);
        }
    }
}
