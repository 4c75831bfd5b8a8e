// Stand-in for Minecraft's net.minecraft.world.level.WorldGenLevel (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
