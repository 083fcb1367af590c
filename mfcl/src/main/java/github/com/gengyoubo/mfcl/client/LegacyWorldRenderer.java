package github.com.gengyoubo.mfcl.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import github.com.gengyoubo.mfcl.bridge.LegacyVertexStream;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Replays captured legacy primitives into host vertex buffers. Every polygon mode is drawn as
 * quads; points and lines have no quad form and are left out.
 */
public final class LegacyWorldRenderer {
    private LegacyWorldRenderer() {
    }

    /**
     * The vertex indices of each quad a primitive of the GL mode is drawn as. A triangle repeats
     * its last vertex. For example a 5-vertex fan gives {0,1,2,2}, {0,2,3,3}, {0,3,4,4}.
     */
    public static List<int[]> quads(int mode, int count) {
        List<int[]> quads = new ArrayList<>();
        switch (mode) {
            case 4 -> { for (int i = 0; i + 2 < count; i += 3) quads.add(new int[] {i, i + 1, i + 2, i + 2}); }
            case 5 -> {
                // Every second strip triangle is wound the other way round.
                for (int i = 0; i + 2 < count; i++)
                    quads.add(i % 2 == 0 ? new int[] {i, i + 1, i + 2, i + 2} : new int[] {i + 1, i, i + 2, i + 2});
            }
            case 6, 9 -> { for (int i = 1; i + 1 < count; i++) quads.add(new int[] {0, i, i + 1, i + 1}); }
            case 7 -> { for (int i = 0; i + 3 < count; i += 4) quads.add(new int[] {i, i + 1, i + 2, i + 3}); }
            case 8 -> { for (int i = 0; i + 3 < count; i += 2) quads.add(new int[] {i, i + 1, i + 3, i + 2}); }
            default -> { }
        }
        return quads;
    }

    /** Replays primitives whose u and v address a block-atlas sprite, 0 to 1 across the sprite. */
    public static void replay(PoseStack pose, VertexConsumer consumer, TextureAtlasSprite sprite,
                              List<LegacyVertexStream.Primitive> primitives, int light, int overlay) {
        emit(pose, consumer, primitives, light, overlay, sprite);
    }

    /** Replays primitives drawn with a texture of their own, whose u and v are used as they are. */
    public static void replayStandalone(PoseStack pose, VertexConsumer consumer,
                                        List<LegacyVertexStream.Primitive> primitives, int light, int overlay) {
        emit(pose, consumer, primitives, light, overlay, null);
    }

    private static void emit(PoseStack pose, VertexConsumer consumer, List<LegacyVertexStream.Primitive> primitives,
                             int light, int overlay, TextureAtlasSprite sprite) {
        PoseStack.Pose last = pose.m_85850_();
        for (LegacyVertexStream.Primitive primitive : primitives) {
            List<LegacyVertexStream.Vertex> vertices = primitive.vertices();
            for (int[] quad : quads(primitive.mode(), vertices.size())) {
                for (int index : quad) {
                    LegacyVertexStream.Vertex v = vertices.get(index);
                    float u = sprite == null ? v.u() : sprite.m_118367_(v.u() * 16.0);
                    float w = sprite == null ? v.v() : sprite.m_118393_(v.v() * 16.0);
                    consumer.m_252986_(last.m_252922_(), v.x(), v.y(), v.z())
                            .m_6122_(v.argb() >> 16 & 255, v.argb() >> 8 & 255, v.argb() & 255, v.argb() >>> 24)
                            .m_7421_(u, w)
                            .m_86008_(overlay)
                            .m_85969_(light)
                            .m_252939_(last.m_252943_(), v.nx(), v.ny(), v.nz())
                            .m_5752_();
                }
            }
        }
    }
}
