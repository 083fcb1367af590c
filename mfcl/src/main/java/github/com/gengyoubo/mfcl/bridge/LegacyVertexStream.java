package github.com.gengyoubo.mfcl.bridge;

import java.util.ArrayList;
import java.util.List;

/** Geometry captured from legacy GL drawing, in the form the host draws it. */
public final class LegacyVertexStream {
    private LegacyVertexStream() {}

    /** Colour is packed ARGB; the normal is in the captured model space. */
    public record Vertex(float x, float y, float z, float u, float v,
                         float nx, float ny, float nz, int argb) {}

    /** Blend factors are GL enum values, for example 1 for GL_ONE. */
    public record RenderState(boolean blend, int sourceBlend, int destinationBlend,
                              boolean depthTest, boolean depthWrite, boolean cull, float lineWidth) {
        public static final RenderState DEFAULT = new RenderState(false, 1, 0, true, true, true, 1);
    }

    /** mode is the GL primitive mode of glBegin or glDrawArrays; an empty texture draws untextured. */
    public record Primitive(int mode, String texture, List<Vertex> vertices, RenderState state) {
        public Primitive {
            vertices = List.copyOf(vertices);
        }
    }

    /**
     * Flips the normals of side faces (normals mostly horizontal) that point into the face rather
     * than out of it, as the front winding of the face gives it. Only triangles and quads are
     * checked; other primitives pass through.
     */
    public static List<Primitive> correctSwappedSideNormals(List<Primitive> primitives) {
        List<Primitive> result = new ArrayList<>(primitives.size());
        for (Primitive primitive : primitives) {
            int size = primitive.mode() == 7 ? 4 : primitive.mode() == 4 ? 3 : 0;
            if (size == 0) {
                result.add(primitive);
                continue;
            }
            List<Vertex> vertices = new ArrayList<>(primitive.vertices());
            for (int start = 0; start + size <= vertices.size(); start += size) {
                Vertex a = vertices.get(start), b = vertices.get(start + 1), c = vertices.get(start + 2);
                double ux = b.x() - a.x(), uy = b.y() - a.y(), uz = b.z() - a.z();
                double vx = c.x() - a.x(), vy = c.y() - a.y(), vz = c.z() - a.z();
                double gx = uy * vz - uz * vy, gy = uz * vx - ux * vz, gz = ux * vy - uy * vx;
                for (int index = start; index < start + size; index++) {
                    Vertex vertex = vertices.get(index);
                    boolean side = Math.abs(vertex.ny()) < 0.5f;
                    if (side && vertex.nx() * gx + vertex.ny() * gy + vertex.nz() * gz < 0) {
                        vertices.set(index, new Vertex(vertex.x(), vertex.y(), vertex.z(), vertex.u(), vertex.v(),
                                -vertex.nx(), -vertex.ny(), -vertex.nz(), vertex.argb()));
                    }
                }
            }
            result.add(new Primitive(primitive.mode(), primitive.texture(), vertices, primitive.state()));
        }
        return List.copyOf(result);
    }
}
