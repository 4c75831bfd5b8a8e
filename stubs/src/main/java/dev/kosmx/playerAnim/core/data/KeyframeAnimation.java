// Stand-in for playerAnimator's dev.kosmx.playerAnim.core.data.KeyframeAnimation (not served by any registry): only what slrdungeons calls.
package dev.kosmx.playerAnim.core.data;

import dev.kosmx.playerAnim.api.IPlayable;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;

/** A loaded keyframe clip: its length and looping; the stand-in keeps no keyframes (parts stay at rest). */
public class KeyframeAnimation implements IPlayable {
    public final int beginTick;
    public final int endTick;
    public final int stopTick;
    public final boolean isInfinite;
    public final int returnToTick;
    public final String name;

    public KeyframeAnimation(String name, int beginTick, int endTick, int stopTick, boolean isInfinite,
            int returnToTick) {
        this.name = name;
        this.beginTick = beginTick;
        this.endTick = endTick;
        this.stopTick = stopTick;
        this.isInfinite = isInfinite;
        this.returnToTick = returnToTick;
    }

    public int getLength() {
        return stopTick;
    }

    @Override
    public IAnimation playAnimation() {
        return new KeyframeAnimationPlayer(this);
    }
}
