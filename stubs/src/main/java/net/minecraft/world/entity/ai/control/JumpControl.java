// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.JumpControl (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Makes a mob jump on its next tick. */
public class JumpControl implements Control {

    private final Mob mob;
    protected boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void jump() {
        jump = true;
    }

    public void tick() {
        mob.setJumping(jump);
        jump = false;
    }
}
