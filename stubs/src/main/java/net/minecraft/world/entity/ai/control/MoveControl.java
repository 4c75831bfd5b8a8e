// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.MoveControl (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Remembers where a mob wants to move; the stand-in's navigation does the moving. */
public class MoveControl implements Control {

    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected boolean hasWanted;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public boolean hasWanted() {
        return hasWanted;
    }

    public double getSpeedModifier() {
        return speedModifier;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.hasWanted = true;
    }

    public void strafe(float forward, float right) {
    }

    public void tick() {
        hasWanted = false;
    }

    public double getWantedX() {
        return wantedX;
    }

    public double getWantedY() {
        return wantedY;
    }

    public double getWantedZ() {
        return wantedZ;
    }
}
