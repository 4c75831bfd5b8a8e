// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.layered.ModifierLayer (not served by any registry): only what slrdungeons calls.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier;
import dev.kosmx.playerAnim.core.util.Vec3f;
import java.util.ArrayList;
import java.util.List;

/** A layer holding one animation behind a chain of modifiers (fades end themselves). */
public class ModifierLayer<T extends IAnimation> implements IAnimation {
    private final List<AbstractModifier> modifiers = new ArrayList<>();
    private T animation;

    public ModifierLayer() {
        this(null);
    }

    @SafeVarargs
    public ModifierLayer(T animation, AbstractModifier... modifiers) {
        this.animation = animation;
        for (AbstractModifier modifier : modifiers) {
            addModifierLast(modifier);
        }
    }

    public T getAnimation() {
        return animation;
    }

    public void setAnimation(T animation) {
        this.animation = animation;
        relink();
    }

    public void addModifierBefore(AbstractModifier modifier) {
        modifiers.add(0, modifier);
        relink();
    }

    public void addModifierLast(AbstractModifier modifier) {
        modifiers.add(modifier);
        relink();
    }

    public void removeModifier(int index) {
        modifiers.remove(index);
        relink();
    }

    public int size() {
        return modifiers.size();
    }

    public void replaceAnimationWithFade(AbstractFadeModifier fade, T newAnimation) {
        replaceAnimationWithFade(fade, newAnimation, false);
    }

    /** Fades from the current animation to the new one (or to none); skips when inactive and not forced. */
    public void replaceAnimationWithFade(AbstractFadeModifier fade, T newAnimation, boolean fadeFromNothing) {
        if (fadeFromNothing || (animation != null && animation.isActive())) {
            fade.setBeginAnimation(animation);
            addModifierLast(fade);
        }
        setAnimation(newAnimation);
    }

    private void relink() {
        IAnimation inner = animation;
        for (int i = modifiers.size() - 1; i >= 0; i--) {
            modifiers.get(i).setAnim(inner);
            inner = modifiers.get(i);
        }
    }

    private IAnimation top() {
        return modifiers.isEmpty() ? animation : modifiers.get(0);
    }

    @Override
    public void tick() {
        IAnimation top = top();
        if (top != null) {
            top.tick();
        }
        boolean removed = modifiers.removeIf(m -> m instanceof AbstractFadeModifier fade && !fade.isActive());
        if (removed) {
            relink();
        }
    }

    @Override
    public boolean isActive() {
        IAnimation top = top();
        return top != null && top.isActive();
    }

    /**
     * This stub forwards only ticking, isActive and get3DTransform to the top modifier or
     * animation; setupAnim and getFirstPersonMode keep IAnimation's defaults (no setup, mode
     * NONE), while playerAnimator's ModifierLayer passes those on to its top modifier or animation
     * as well.
     */
    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        IAnimation top = top();
        return top == null ? value0 : top.get3DTransform(modelName, type, tickDelta, value0);
    }
}
