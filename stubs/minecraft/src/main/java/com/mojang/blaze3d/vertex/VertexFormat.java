// Stand-in for Mojang's VertexFormat: what each vertex carries, and how vertices form primitives.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    public enum Mode {
        LINES(2), TRIANGLES(3), QUADS(4);

        public final int f_166946_;

        Mode(int vertices) { this.f_166946_ = vertices; }
    }

    private final List<String> elements;

    public VertexFormat(List<String> elements) { this.elements = List.copyOf(elements); }

    @Override public String toString() { return elements.toString(); }
}
