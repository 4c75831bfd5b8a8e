// Stand-in for Minecraft's net.minecraft.world.level.block.RenderShape (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL
}
