// Stand-in for GeckoLib's software.bernie.geckolib.model.GeoModel (not served by any registry): only what slrdungeons calls.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;

/** Names the geometry, texture and animation files of an animatable. */
public abstract class GeoModel<T extends GeoAnimatable> {
    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    /** The baked geometry; the stand-in reads no .geo.json files, so it is empty. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        return BakedGeoModel.EMPTY;
    }
}
