// Stand-in for Minecraft's net.minecraft.world.entity.RelativeMovement (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity;

import java.util.EnumSet;
import java.util.Set;

/** Which coordinates of a teleport are relative to the current ones. */
public enum RelativeMovement {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT;

    public static final Set<RelativeMovement> ALL = Set.of(values());
    public static final Set<RelativeMovement> ROTATION = Set.of(X_ROT, Y_ROT);

    public static Set<RelativeMovement> none() {
        return EnumSet.noneOf(RelativeMovement.class);
    }
}
