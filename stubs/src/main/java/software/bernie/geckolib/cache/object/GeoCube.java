// Stand-in for GeckoLib's software.bernie.geckolib.cache.object.GeoCube (not served by any registry): only what slrdungeons calls.
package software.bernie.geckolib.cache.object;

import net.minecraft.world.phys.Vec3;

public record GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation, Vec3 size, double inflate, boolean mirror) {
}
