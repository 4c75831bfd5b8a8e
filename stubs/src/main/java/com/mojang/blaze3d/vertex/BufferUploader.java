// Stand-in for Mojang's com.mojang.blaze3d.vertex.BufferUploader (not served by any registry): only what slrdungeons calls.
package com.mojang.blaze3d.vertex;

/** Draws a built batch: the stand-in has no GPU, so the batch is just released. */
public final class BufferUploader {
    private BufferUploader() {
    }

    public static void drawWithShader(MeshData mesh) {
        if (mesh != null) {
            mesh.close();
        }
    }

    public static void reset() {
    }
}
