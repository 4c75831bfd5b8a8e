// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.renderer;

/** A shader program by name (no GPU in the stand-in). */
public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
