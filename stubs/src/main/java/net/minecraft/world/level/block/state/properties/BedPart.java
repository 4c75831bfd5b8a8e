// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BedPart (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD, FOOT
}
