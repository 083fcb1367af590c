/*
 * Holds the shared rules for merging legacy GUI primitives and for breaking GL primitive modes
 * into quads. compatible decides whether two primitives may share a batch. quads turns a mode and
 * a vertex count into index quadruples for a QuadSink, writing each triangle as a quad whose last
 * index repeats.
 */
package github.com.gengyoubo.mfcl.client;

import github.com.gengyoubo.mfcl.bridge.LegacyVertexStream;

/** Shared GUI primitive compatibility and triangulation rules. */
final class LegacyGuiGeometry {
    private LegacyGuiGeometry() {
    }

    /**
     * A texture counts only for modes above 3 with a non-empty texture, so two mode-1 primitives
     * with different textures still match when their states are equal.
     */
    static boolean compatible(LegacyVertexStream.Primitive first,
                              LegacyVertexStream.Primitive second) {
        boolean firstTextured = first.mode() > 3
                && !first.texture().isEmpty();
        boolean secondTextured = second.mode() > 3
                && !second.texture().isEmpty();
        return firstTextured == secondTextured
                && (!firstTextured || first.texture().equals(second.texture()))
                && first.state().equals(second.state());
    }

    static void quads(int mode, int count, QuadSink sink) {
        switch (mode) {
            case 4 -> { // GL_TRIANGLES
                // Leftover vertices that do not complete a primitive are ignored, here and in
                // every other case.
                for (int index = 0; index + 2 < count; index += 3) {
                    sink.quad(index, index + 1, index + 2, index + 2);
                }
            }
            case 5 -> { // GL_TRIANGLE_STRIP
                // Odd steps swap the first two indices to keep the winding: 4 vertices give
                // (0,1,2,2), then (2,1,3,3).
                for (int index = 0; index + 2 < count; ++index) {
                    if ((index & 1) == 0) sink.quad(index, index + 1, index + 2, index + 2);
                    else sink.quad(index + 1, index, index + 2, index + 2);
                }
            }
            case 6, 9 -> { // GL_TRIANGLE_FAN, GL_POLYGON
                // Every triangle shares vertex 0: 5 vertices give (0,1,2), (0,2,3) and (0,3,4).
                for (int index = 1; index + 1 < count; ++index) {
                    sink.quad(0, index, index + 1, index + 1);
                }
            }
            case 7 -> { // GL_QUADS
                for (int index = 0; index + 3 < count; index += 4) {
                    sink.quad(index, index + 1, index + 2, index + 3);
                }
            }
            case 8 -> { // GL_QUAD_STRIP
                // Each quad is ordered 0,1,3,2 so its outline runs around the rung pair; 6
                // vertices give two quads.
                for (int index = 0; index + 3 < count; index += 2) {
                    sink.quad(index, index + 1, index + 3, index + 2);
                }
            }
            // Modes 0 to 3 and any unknown mode throw.
            default -> throw new UnsupportedOperationException(
                    "Legacy GUI primitive mode: " + mode);
        }
    }

    /**
     * Takes four vertex indices per quad; triangles arrive with c equal to d.
     */
    @FunctionalInterface
    interface QuadSink { void quad(int a, int b, int c, int d); }
}
