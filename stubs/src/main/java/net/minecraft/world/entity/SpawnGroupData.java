// Stand-in for Minecraft's net.minecraft.world.entity.SpawnGroupData (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity;

/** Data shared by the mobs of one spawn group. */
public interface SpawnGroupData {
}
