// Stand-in for GeckoLib's software.bernie.geckolib.cache.object.BakedGeoModel (not served by any registry): only what slrdungeons calls.
package software.bernie.geckolib.cache.object;

import java.util.List;
import java.util.Optional;

/** A loaded model: its top-level bones. The stand-in loads no geometry files, so models it makes are empty. */
public record BakedGeoModel(List<GeoBone> topLevelBones) {
    public static final BakedGeoModel EMPTY = new BakedGeoModel(List.of());

    public Optional<GeoBone> getBone(String name) {
        for (GeoBone bone : topLevelBones) {
            GeoBone found = search(bone, name);
            if (found != null) {
                return Optional.of(found);
            }
        }
        return Optional.empty();
    }

    private static GeoBone search(GeoBone bone, String name) {
        if (bone.getName().equals(name)) {
            return bone;
        }
        for (GeoBone child : bone.getChildBones()) {
            GeoBone found = search(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
