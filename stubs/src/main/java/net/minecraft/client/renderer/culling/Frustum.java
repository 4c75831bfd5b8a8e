// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The view volume; the stand-in sees everything. */
public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }

    public void prepare(double x, double y, double z) {
    }
}
