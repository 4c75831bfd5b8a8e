// Stand-in for GeckoLib's software.bernie.geckolib.animation.PlayState (not served by any registry): only what slrdungeons calls.
package software.bernie.geckolib.animation;

public enum PlayState {
    CONTINUE,
    STOP
}
