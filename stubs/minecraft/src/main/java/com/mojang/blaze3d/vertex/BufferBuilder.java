// Stand-in for Mojang's BufferBuilder: collects the vertices of one draw, transformed by the given matrix.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;
import org.joml.Vector4f;

public class BufferBuilder implements VertexConsumer {
    /** The vertices of a finished draw. */
    public static final class RenderedBuffer {
        private final VertexFormat.Mode mode;
        private final List<float[]> vertices;

        RenderedBuffer(VertexFormat.Mode mode, List<float[]> vertices) { this.mode = mode; this.vertices = vertices; }

        public List<float[]> vertices() { return vertices; }

        /** Hands the memory back; nothing is held. */
        public void m_231200_() {}
    }

    private VertexFormat.Mode mode;
    private final List<float[]> vertices = new ArrayList<>();
    private float[] current;
    private boolean building;

    /**
     * The format is ignored in this stub, unlike Minecraft, which lays out each vertex by it.
     */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        building = true;
        this.mode = mode;
        vertices.clear();
    }

    public boolean m_85732_() { return building; }

    @Override public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        Vector4f position = matrix.transform(new Vector4f(x, y, z, 1));
        current = new float[] {position.x, position.y, position.z, 0, 0, 1, 1, 1, 1};
        return this;
    }

    @Override public VertexConsumer m_7421_(float u, float v) { current[3] = u; current[4] = v; return this; }

    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
        current[5] = r / 255F; current[6] = g / 255F; current[7] = b / 255F; current[8] = a / 255F;
        return this;
    }

    @Override public void m_5752_() { vertices.add(current); current = null; }

    /** Overlay, light and normal are not kept: the stand-in draws nothing that would use them. */
    @Override public VertexConsumer m_86008_(int overlay) { return this; }
    @Override public VertexConsumer m_85969_(int light) { return this; }
    @Override public VertexConsumer m_252939_(org.joml.Matrix3f normal, float x, float y, float z) { return this; }

    public RenderedBuffer m_231175_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return new RenderedBuffer(mode, List.copyOf(vertices));
    }
}
