// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.AttachFace (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level.block.state.properties;

public enum AttachFace {
    FLOOR, WALL, CEILING
}
