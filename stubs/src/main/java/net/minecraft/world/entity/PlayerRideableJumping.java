// Stand-in for Minecraft's net.minecraft.world.entity.PlayerRideableJumping (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity;

/** A mount its rider can make jump. */
public interface PlayerRideableJumping extends PlayerRideable {

    void onPlayerJump(int power);

    boolean canJump();

    void handleStartJump(int power);

    void handleStopJump();

    default int getJumpCooldown() {
        return 0;
    }
}
