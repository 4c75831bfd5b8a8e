// Stand-in for Minecraft's net.minecraft.world.level.material.FogType (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level.material;

public enum FogType {
    LAVA, WATER, POWDER_SNOW, NONE
}
