// Stand-in for GeckoLib's software.bernie.geckolib.animatable.GeoEntity (not served by any registry): only what slrdungeons calls.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;

/** An entity animated by GeckoLib. */
public interface GeoEntity extends GeoAnimatable {
    @Override
    default double getTick(Object entity) {
        return entity instanceof Entity e ? e.tickCount : 0;
    }
}
