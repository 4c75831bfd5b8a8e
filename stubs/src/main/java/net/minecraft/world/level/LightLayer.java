// Stand-in for Minecraft's net.minecraft.world.level.LightLayer (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
