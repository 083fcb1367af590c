/*
 * Maps faces drawn on an atlas texture to individually named textures by locating each face's UV
 * centroid among named atlas cells. The cells sit in a bounding-box tree that answers point
 * queries. resolve splits each primitive into faces, looks up each centroid, and rescales the
 * face's UVs into the found cell's 0..1 range.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** Rewrites atlas-textured faces to the single-texture icons their UVs fall in. */
public final class LegacyIconResolver {
    /**
     * bounds holds u0, v0, u1, v1. order is the cell's position in the layout's iteration order
     * and decides between overlapping cells.
     */
    private record Cell(String name, float[] bounds, int order) {}

    private static final class Node {
        final float minU;
        final float minV;
        final float maxU;
        final float maxV;
        final Node left;
        final Node right;
        final List<Cell> cells;

        /**
         * Each node stores the union box of its cells. Above 8 cells it splits along the wider
         * axis by sorting on min plus max and halving, so both children are non-empty.
         */
        Node(List<Cell> entries) {
            float u0 = Float.POSITIVE_INFINITY;
            float v0 = Float.POSITIVE_INFINITY;
            float u1 = Float.NEGATIVE_INFINITY;
            float v1 = Float.NEGATIVE_INFINITY;
            for (Cell entry : entries) {
                float[] b = entry.bounds();
                u0 = Math.min(u0, b[0]);
                v0 = Math.min(v0, b[1]);
                u1 = Math.max(u1, b[2]);
                v1 = Math.max(v1, b[3]);
            }
            minU = u0;
            minV = v0;
            maxU = u1;
            maxV = v1;
            if (entries.size() <= 8) {
                cells = List.copyOf(entries);
                left = right = null;
            } else {
                int axis = maxU - minU >= maxV - minV ? 0 : 1;
                entries.sort(Comparator.comparingDouble(cell -> cell.bounds()[axis] + cell.bounds()[axis + 2]));
                int middle = entries.size() / 2;
                left = new Node(new ArrayList<>(entries.subList(0, middle)));
                right = new Node(new ArrayList<>(entries.subList(middle, entries.size())));
                cells = List.of();
            }
        }

        /**
         * Returns the containing cell with the lowest order, with edges counting as inside.
         * Subtrees whose box misses the point are skipped, and both children are checked in turn
         * with the best match carried along.
         */
        Cell find(float u, float v, Cell best) {
            if (u < minU || u > maxU || v < minV || v > maxV) return best;
            if (left != null) return right.find(u, v, left.find(u, v, best));
            for (Cell cell : cells) {
                float[] b = cell.bounds();
                if ((best == null || cell.order() < best.order())
                        && u >= b[0] && u <= b[2] && v >= b[1] && v <= b[3]) best = cell;
            }
            return best;
        }
    }

    private final Node root;

    public LegacyIconResolver(Map<String, float[]> layout) {
        ArrayList<Cell> cells = new ArrayList<>();
        // Bounds are cloned, so later edits to the map's arrays cannot move a cell.
        layout.forEach((name, bounds) -> cells.add(new Cell(name, bounds.clone(), cells.size())));
        // With an empty layout root is null, and every atlas face is dropped.
        root = cells.isEmpty() ? null : new Node(cells);
    }

    public static List<LegacyVertexStream.Primitive> resolve(
            List<LegacyVertexStream.Primitive> primitives,
            Map<String, float[]> layout) {
        return new LegacyIconResolver(layout).resolve(primitives);
    }

    public List<LegacyVertexStream.Primitive> resolve(List<LegacyVertexStream.Primitive> primitives) {
        ArrayList<LegacyVertexStream.Primitive> result = new ArrayList<>();
        for (LegacyVertexStream.Primitive primitive : primitives) {
            // Textures under textures/ but outside textures/atlas/ pass through unchanged.
            if (primitive.texture().contains("textures/")
                    && !primitive.texture().contains("textures/atlas/")) {
                result.add(primitive);
                continue;
            }
            int count = primitive.vertices().size();
            // Mode 7 splits vertices into groups of 4 and mode 4 into groups of 3, while any other
            // mode treats the whole primitive as one face. Leftover vertices that do not fill a
            // group are dropped.
            int faceSize = primitive.mode() == 7 ? 4 : primitive.mode() == 4 ? 3 : count;
            if (faceSize == 0) continue;
            for (int start = 0; start + faceSize <= count; start += faceSize) {
                List<LegacyVertexStream.Vertex> face = primitive.vertices().subList(start, start + faceSize);
                float u = 0;
                float v = 0;
                for (LegacyVertexStream.Vertex vertex : face) {
                    u += vertex.u();
                    v += vertex.v();
                }
                u /= faceSize;
                v /= faceSize;
                Cell entry = root == null ? null : root.find(u, v, null);
                // Faces whose centroid falls in no cell are dropped.
                if (entry == null) continue;
                float[] cell = entry.bounds();
                ArrayList<LegacyVertexStream.Vertex> mapped = new ArrayList<>(faceSize);
                for (LegacyVertexStream.Vertex vertex : face) {
                    // Rescales into the cell; for example, with cell u bounds 0.25..0.5, a u of
                    // 0.3125 becomes 0.25.
                    mapped.add(new LegacyVertexStream.Vertex(vertex.x(), vertex.y(), vertex.z(),
                            (vertex.u() - cell[0]) / (cell[2] - cell[0]),
                            (vertex.v() - cell[1]) / (cell[3] - cell[1]),
                            vertex.nx(), vertex.ny(), vertex.nz(), vertex.argb()));
                }
                // Each face becomes its own primitive named after its cell, keeping the mode and
                // render state.
                result.add(new LegacyVertexStream.Primitive(primitive.mode(), entry.name(),
                        mapped, primitive.state()));
            }
        }
        return List.copyOf(result);
    }
}
