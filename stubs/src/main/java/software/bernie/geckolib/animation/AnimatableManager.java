// Stand-in for GeckoLib's software.bernie.geckolib.animation.AnimatableManager (not served by any registry): only what slrdungeons calls.
package software.bernie.geckolib.animation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import software.bernie.geckolib.animatable.GeoAnimatable;

/** The controllers an animatable registered, by name. */
public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(this));
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return Collections.unmodifiableMap(controllers);
    }

    @SuppressWarnings("unchecked")
    void add(AnimationController<?> controller) {
        controllers.put(controller.getName(), (AnimationController<T>) controller);
    }

    /** Collects the controllers an animatable registers. */
    public static final class ControllerRegistrar {
        private final AnimatableManager<?> manager;

        ControllerRegistrar(AnimatableManager<?> manager) {
            this.manager = manager;
        }

        public ControllerRegistrar add(AnimationController<?>... controllers) {
            for (AnimationController<?> controller : controllers) {
                manager.add(controller);
            }
            return this;
        }

        public ControllerRegistrar remove(String name) {
            // Here removal edits the manager's map directly, so a registrar kept past construction
            // still changes it. GeckoLib's registrar only edits its own list before the map is
            // built.
            manager.controllers.remove(name);
            return this;
        }
    }
}
