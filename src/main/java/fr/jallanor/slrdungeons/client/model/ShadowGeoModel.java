package fr.jallanor.slrdungeons.client.model;

import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.entity.shadow.ShadowAppearance;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * The shared model for {@link DungeonShadowEntity}: shaped, textured and rigged per <em>look</em>,
 * picked from the shadow's source id, not per entity.
 */
public class ShadowGeoModel extends GeoModel<DungeonShadowEntity> {

    /**
     * Nothing is cached here. The look is looked up from sourceId on every call, so shadows with
     * the same source look alike, and a changed source id shows on the next call.
     */
    @Override
    public ResourceLocation getModelResource(DungeonShadowEntity shadow) {
        return ShadowAppearance.of(shadow.sourceId()).model();
    }

    @Override
    public ResourceLocation getAnimationResource(DungeonShadowEntity shadow) {
        return ShadowAppearance.of(shadow.sourceId()).animation();
    }

    @Override
    public ResourceLocation getTextureResource(DungeonShadowEntity shadow) {
        return ShadowAppearance.of(shadow.sourceId()).texture();
    }
}
