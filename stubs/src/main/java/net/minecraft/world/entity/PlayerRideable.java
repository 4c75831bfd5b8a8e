// Stand-in for Minecraft's net.minecraft.world.entity.PlayerRideable (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity;

/** A mount a player can ride. */
public interface PlayerRideable {
}
