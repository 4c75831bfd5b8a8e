// Stand-in for Minecraft's net.minecraft.core.Position (not served by any registry): only what slrdungeons calls.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
