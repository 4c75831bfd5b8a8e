// Stand-in for Minecraft's net.minecraft.world.entity.HumanoidArm (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity;

/** A humanoid's arm. */
public enum HumanoidArm {
    LEFT,
    RIGHT;

    public HumanoidArm getOpposite() {
        return this == LEFT ? RIGHT : LEFT;
    }
}
