// Stand-in for playerAnimator's dev.kosmx.playerAnim.minecraftApi.layers.LeftHandedHelperModifier (not served by any registry): only what slrdungeons calls.
package dev.kosmx.playerAnim.minecraftApi.layers;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier;
import dev.kosmx.playerAnim.core.util.Vec3f;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;

/** Mirrors the animation (left and right swapped) for left-handed players. */
public class LeftHandedHelperModifier extends AbstractModifier {
    private final Player player;

    public LeftHandedHelperModifier(Player player) {
        this.player = player;
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        if (player.getMainArm() != HumanoidArm.LEFT) {
            return super.get3DTransform(modelName, type, tickDelta, value0);
        }
        String mirrored = modelName.startsWith("left") ? "right" + modelName.substring(4)
                : modelName.startsWith("right") ? "left" + modelName.substring(5) : modelName;
        Vec3f value = super.get3DTransform(mirrored, type, tickDelta, value0);
        return type == TransformType.ROTATION || type == TransformType.POSITION
                ? new Vec3f(type == TransformType.POSITION ? -value.getX() : value.getX(),
                        type == TransformType.ROTATION ? -value.getY() : value.getY(),
                        type == TransformType.ROTATION ? -value.getZ() : value.getZ())
                : value;
    }
}
