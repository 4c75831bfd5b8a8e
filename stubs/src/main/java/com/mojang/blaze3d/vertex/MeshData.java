// Stand-in for Mojang's com.mojang.blaze3d.vertex.MeshData (not served by any registry): only what slrdungeons calls.
package com.mojang.blaze3d.vertex;

/** A built batch of vertices: only its mode, format and count are kept (nothing is uploaded). */
public record MeshData(VertexFormat.Mode mode, VertexFormat format, int vertexCount) implements AutoCloseable {
    @Override
    public void close() {
    }
}
