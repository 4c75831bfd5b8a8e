// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.function.Function;

/** Hands out a vertex consumer per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate() {
        return new BufferSource(type -> VertexConsumer.DISCARD);
    }

    /**
     * Buffers flushed by {@link #endBatch}. The stand-in's world buffers discard what they get; the GUI's
     * buffers (see GuiGraphics) draw their quads into the picture.
     */
    class BufferSource implements MultiBufferSource {
        private final Function<RenderType, VertexConsumer> buffers;
        private Runnable onEnd = () -> { };

        public BufferSource(Function<RenderType, VertexConsumer> buffers) {
            this.buffers = buffers;
        }

        public void onEndBatch(Runnable onEnd) {
            this.onEnd = onEnd;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return buffers.apply(type);
        }

        public void endBatch() {
            onEnd.run();
        }

        public void endBatch(RenderType type) {
            onEnd.run();
        }

        public void endLastBatch() {
            onEnd.run();
        }
    }
}
