// Stand-in for GeckoLib's software.bernie.geckolib.animation.AnimationController (not served by any registry): only what slrdungeons calls.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

/**
 * A named animation channel: each {@link #process} asks the handler which animation to play; the stand-in
 * keeps the chosen animation and whether it plays (no keyframes are evaluated).
 */
public class AnimationController<T extends GeoAnimatable> {
    private final T animatable;
    private final String name;
    private final int transitionLength;
    private final AnimationStateHandler<T> stateHandler;
    private RawAnimation currentRawAnimation;
    private RawAnimation triggeredAnimation;
    private boolean playing;
    private boolean needsReset;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = handler;
    }

    public AnimationController(T animatable, String name, AnimationStateHandler<T> handler) {
        this(animatable, name, 0, handler);
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    public String getName() {
        return name;
    }

    public T getAnimatable() {
        return animatable;
    }

    public int getTransitionLength() {
        return transitionLength;
    }

    public void setAnimation(RawAnimation animation) {
        if (animation == null || animation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        if (needsReset || !animation.equals(currentRawAnimation)) {
            currentRawAnimation = animation;
            needsReset = false;
        }
    }

    public RawAnimation getCurrentRawAnimation() {
        return currentRawAnimation;
    }

    public void forceAnimationReset() {
        needsReset = true;
    }

    public void stop() {
        playing = false;
    }

    public boolean isPlayingTriggeredAnimation() {
        return triggeredAnimation != null;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Runs the handler for this frame's state and records whether the controller plays. */
    public PlayState process(AnimationState<T> state) {
        state.withController(this);
        PlayState result = stateHandler.handle(state);
        playing = result == PlayState.CONTINUE && currentRawAnimation != null;
        return result;
    }
}
