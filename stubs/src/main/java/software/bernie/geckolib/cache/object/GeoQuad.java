// Stand-in for GeckoLib's software.bernie.geckolib.cache.object.GeoQuad (not served by any registry): only what slrdungeons calls.
package software.bernie.geckolib.cache.object;

import net.minecraft.core.Direction;
import org.joml.Vector3f;

public record GeoQuad(GeoVertex[] vertices, Vector3f normal, Direction direction) {
}
