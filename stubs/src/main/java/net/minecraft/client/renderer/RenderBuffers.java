// Stand-in for Minecraft's net.minecraft.client.renderer.RenderBuffers (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.renderer;

/** The world's buffers: they discard what they get (3D rendering draws nothing in the stand-in). */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate();
    private final MultiBufferSource.BufferSource crumblingBufferSource = MultiBufferSource.immediate();

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public MultiBufferSource.BufferSource crumblingBufferSource() {
        return crumblingBufferSource;
    }
}
