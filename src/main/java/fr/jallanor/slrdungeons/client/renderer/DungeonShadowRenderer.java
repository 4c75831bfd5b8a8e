package fr.jallanor.slrdungeons.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.jallanor.slrdungeons.client.model.ShadowGeoModel;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renders {@code dungeon_shadow}: the shadow wears the shape, animations and shadow texture of the
 * creature it was raised from, as {@link ShadowGeoModel} picks them per source id. It fights with
 * the same trail and afterimage layers as the dungeon mobs.
 */
public class DungeonShadowRenderer extends GeoEntityRenderer<DungeonShadowEntity> {

    public DungeonShadowRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ShadowGeoModel());
        this.shadowRadius = 0.5f;
        addRenderLayer(new WeaponTrailLayer<>(this));
        addRenderLayer(new AfterimageLayer<>(this));
    }

    /** Per-frame hook: the shadow's scale, and the partial tick and trail state for the layers. */
    @Override
    public void preRender(PoseStack poseStack, DungeonShadowEntity shadow, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                          float partialTick, int packedLight, int packedOverlay, int colour) {
        // Uniform, so the proportions of the borrowed shape are kept.
        this.scaleWidth = shadow.getDungeonScale();
        this.scaleHeight = shadow.getDungeonScale();
        // Afterimage re-renders must not touch the per-frame state.
        if (!isReRender) {
            shadow.framePartial(partialTick);
            WeaponTrailLayer.prepare(shadow, model);
        }
        super.preRender(poseStack, shadow, model, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, colour);
    }
}
