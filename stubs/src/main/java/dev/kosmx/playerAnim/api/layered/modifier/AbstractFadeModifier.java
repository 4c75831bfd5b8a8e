// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier (not served by any registry): only what slrdungeons calls.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.core.util.Vec3f;

/** Blends from one animation to the next over a number of ticks. */
public abstract class AbstractFadeModifier extends AbstractModifier {
    protected int time;
    protected int length;
    protected IAnimation beginAnimation;

    protected AbstractFadeModifier(int length) {
        this.length = length;
    }

    public static AbstractFadeModifier standardFadeIn(int length, Ease ease) {
        return new AbstractFadeModifier(length) {
            @Override
            protected float getAlpha(String modelName, TransformType type, float progress) {
                return ease.invoke(progress);
            }
        };
    }

    public static AbstractFadeModifier functionalFadeIn(int length, Ease ease) {
        // This is just standardFadeIn, with one curve for every part, while playerAnimator's
        // functionalFadeIn takes a function that can choose the alpha by model part and transform
        // type.
        return standardFadeIn(length, ease);
    }

    public void setBeginAnimation(IAnimation beginAnimation) {
        this.beginAnimation = beginAnimation;
    }

    @Override
    public boolean isActive() {
        return time < length || super.isActive();
    }

    @Override
    public void tick() {
        super.tick();
        if (beginAnimation != null) {
            beginAnimation.tick();
        }
        time++;
    }

    protected abstract float getAlpha(String modelName, TransformType type, float progress);

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        if (time >= length || length <= 0) {
            return super.get3DTransform(modelName, type, tickDelta, value0);
        }
        float alpha = getAlpha(modelName, type, (time + tickDelta) / length);
        Vec3f to = anim != null && anim.isActive() ? anim.get3DTransform(modelName, type, tickDelta, value0) : value0;
        Vec3f from = beginAnimation != null && beginAnimation.isActive()
                ? beginAnimation.get3DTransform(modelName, type, tickDelta, value0) : value0;
        return from.scale(1 - alpha).add(to.scale(alpha));
    }
}
