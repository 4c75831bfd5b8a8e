// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.layered.IAnimation (not served by any registry): only what slrdungeons calls.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.util.Vec3f;

/** An animation layer on a player: ticks, and transforms the named model parts. */
public interface IAnimation {
    boolean isActive();

    default void tick() {
    }

    /** The part's transform: the given default when the animation does not move that part. */
    Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0);

    default void setupAnim(float tickDelta) {
    }

    default FirstPersonMode getFirstPersonMode(float tickDelta) {
        return FirstPersonMode.NONE;
    }

    default FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
        return new FirstPersonConfiguration();
    }
}
