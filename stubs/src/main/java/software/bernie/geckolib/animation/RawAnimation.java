// Stand-in for GeckoLib's software.bernie.geckolib.animation.RawAnimation (not served by any registry): only what slrdungeons calls.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

/** A chain of animation stages, each an animation name and how it loops. */
public final class RawAnimation {
    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) {
        stages.add(new Stage(animationName, LoopType.PLAY_ONCE, 1));
        return this;
    }

    public RawAnimation thenLoop(String animationName) {
        stages.add(new Stage(animationName, LoopType.LOOP, 1));
        return this;
    }

    public RawAnimation thenPlayAndHold(String animationName) {
        stages.add(new Stage(animationName, LoopType.HOLD_ON_LAST_FRAME, 1));
        return this;
    }

    /**
     * GeckoLib's thenPlayXTimes adds the named stage once per repeat, whereas this stub adds a
     * single PLAY_ONCE stage that carries the repeat count.
     */
    public RawAnimation thenPlayXTimes(String animationName, int times) {
        stages.add(new Stage(animationName, LoopType.PLAY_ONCE, times));
        return this;
    }

    public RawAnimation thenWait(int ticks) {
        stages.add(new Stage("internal.wait", LoopType.PLAY_ONCE, ticks));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return stages;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RawAnimation raw && raw.stages.equals(stages);
    }

    @Override
    public int hashCode() {
        return stages.hashCode();
    }

    @Override
    public String toString() {
        return "RawAnimation" + stages;
    }

    public enum LoopType {
        PLAY_ONCE,
        HOLD_ON_LAST_FRAME,
        LOOP
    }

    public record Stage(String animationName, LoopType loopType, int count) {
    }
}
