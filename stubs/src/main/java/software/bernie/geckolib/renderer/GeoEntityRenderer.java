// Stand-in for GeckoLib's software.bernie.geckolib.renderer.GeoEntityRenderer (not served by any registry): only what slrdungeons calls.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Renders a GeckoLib entity: runs the passes (pre-render, layers, name tag) in the game's order; the model itself
 * draws nothing in the stand-in.
 */
public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected final GeoModel<T> model;
    protected T animatable;
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;

    public GeoEntityRenderer(EntityRendererProvider.Context renderManager, GeoModel<T> model) {
        super(renderManager);
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public T getAnimatable() {
        return animatable;
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        return model.getTextureResource(animatable);
    }

    @Override
    public List<GeoRenderLayer<T>> getRenderLayers() {
        return renderLayers;
    }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> renderLayer) {
        renderLayers.add(renderLayer);
        return this;
    }

    public GeoEntityRenderer<T> withScale(float scale) {
        return withScale(scale, scale);
    }

    /**
     * These scales are only stored in this stub and never reach the pose stack, whereas GeckoLib's
     * preRender scales the model by them.
     */
    public GeoEntityRenderer<T> withScale(float scaleWidth, float scaleHeight) {
        this.scaleWidth = scaleWidth;
        this.scaleHeight = scaleHeight;
        return this;
    }

    @Override
    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource,
            VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
            int colour) {
        // GeckoLib's preRender also applies the entity's translations and scaling; this stub only
        // records the animatable.
        this.animatable = animatable;
    }

    protected float getDeathMaxRotation(T animatable) {
        return 90.0F;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight) {
        this.animatable = entity;
        BakedGeoModel baked = model.getBakedModel(model.getModelResource(entity));
        RenderType renderType = RenderType.entityCutoutNoCull(getTextureLocation(entity));
        VertexConsumer buffer = bufferSource.getBuffer(renderType);
        // Always NO_OVERLAY here, so there is no hurt tint, whereas GeckoLib derives the overlay
        // from the entity's state.
        int overlay = OverlayTexture.NO_OVERLAY;
        poseStack.pushPose();
        preRender(poseStack, entity, baked, bufferSource, buffer, false, partialTick, packedLight, overlay, -1);
        actuallyRender(poseStack, entity, baked, renderType, bufferSource, buffer, false, partialTick, packedLight,
                overlay, -1);
        // Layers here get only their render call, never their preRender, unlike GeckoLib, which
        // runs each layer's preRender pass before drawing.
        for (GeoRenderLayer<T> layer : renderLayers) {
            layer.render(poseStack, entity, baked, renderType, bufferSource, buffer, partialTick, packedLight, overlay);
        }
        postRender(poseStack, entity, baked, bufferSource, buffer, false, partialTick, packedLight, overlay, -1);
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
}
