// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

/** Holds the renderer of each entity type (built from the registered providers) and the camera. */
public class EntityRenderDispatcher {
    public Camera camera;
    private final Quaternionf cameraOrientation = new Quaternionf();
    private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Font font;

    public EntityRenderDispatcher(Font font) {
        this.font = font;
    }

    public void register(EntityType<?> type, EntityRendererProvider<?> provider) {
        providers.put(type, provider);
        renderers.remove(type);
    }

    /** The renderer of the entity's type, built on first use; null if none was registered. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        EntityType<?> type = entity.getType();
        EntityRenderer<?> renderer = renderers.get(type);
        if (renderer == null && providers.containsKey(type)) {
            renderer = providers.get(type).create(new EntityRendererProvider.Context(this, font));
            renderers.put(type, renderer);
        }
        return (EntityRenderer<? super T>) renderer;
    }

    public Map<EntityType<?>, EntityRendererProvider<?>> providers() {
        return providers;
    }

    public void prepare(Camera camera) {
        this.camera = camera;
        cameraOrientation.rotationYXZ((float) Math.toRadians(180.0F - camera.getYRot()),
                (float) Math.toRadians(-camera.getXRot()), 0.0F);
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    /**
     * Before any prepare call, this stub gives a distance of 0 where Minecraft would fail on the
     * missing camera.
     */
    public double distanceToSqr(Entity entity) {
        return camera == null ? 0.0 : camera.getPosition().distanceToSqr(entity.position());
    }

    public double distanceToSqr(double x, double y, double z) {
        return camera == null ? 0.0 : camera.getPosition().distanceToSqr(x, y, z);
    }

    /**
     * Only translates and calls the renderer in this stub; Minecraft also adds the renderer's
     * render offset and draws shadows, fire and debug hitboxes.
     */
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTicks,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer != null) {
            poseStack.pushPose();
            poseStack.translate(x, y, z);
            renderer.render(entity, rotationYaw, partialTicks, poseStack, buffers, packedLight);
            poseStack.popPose();
        }
    }
}
