/*
 * Checks two steps of legacy world rendering: turning a primitive's mode and vertex count into
 * groups of four indices, and replaying primitives into a buffer with their texture coordinates
 * mapped onto an atlas sprite.
 */
package github.com.gengyoubo.mfcl.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import github.com.gengyoubo.mfcl.bridge.LegacyVertexStream;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class LegacyWorldRendererTest {
    @Test
    void polygonModesBecomeQuadsAndLinesAreLeftOut() {
        // Mode 1 yields no quads at all.
        assertEquals(List.of(), LegacyWorldRenderer.quads(1, 4));
        // Mode 7 takes the vertices four at a time; the ninth vertex is left over and dropped.
        assertArrayEquals(new int[][] {{0, 1, 2, 3}, {4, 5, 6, 7}}, LegacyWorldRenderer.quads(7, 9).toArray(int[][]::new));
        // Mode 4 takes them three at a time and repeats the third index to fill a quad.
        assertArrayEquals(new int[][] {{0, 1, 2, 2}, {3, 4, 5, 5}}, LegacyWorldRenderer.quads(4, 6).toArray(int[][]::new));
        // Mode 5 slides along the vertices, with the second triangle ordered 2 1 3, each padded
        // like mode 4.
        assertArrayEquals(new int[][] {{0, 1, 2, 2}, {2, 1, 3, 3}}, LegacyWorldRenderer.quads(5, 4).toArray(int[][]::new));
        // Mode 6 keeps vertex 0 as the hub: 0 1 2, then 0 2 3, then 0 3 4.
        assertArrayEquals(new int[][] {{0, 1, 2, 2}, {0, 2, 3, 3}, {0, 3, 4, 4}}, LegacyWorldRenderer.quads(6, 5).toArray(int[][]::new));
        // Mode 8 walks the vertices in pairs: vertices 0 to 3 give 0 1 3 2, and each following
        // quad starts two vertices further on.
        assertArrayEquals(new int[][] {{0, 1, 3, 2}, {2, 3, 5, 4}}, LegacyWorldRenderer.quads(8, 6).toArray(int[][]::new));
    }

    @Test
    void atlasPrimitivesAreMappedIntoTheirSprite() {
        List<LegacyVertexStream.Vertex> vertices = new ArrayList<>();
        // Vertex i sits at x = i, with u alternating 0, 1, v fixed at 1 and colour 0xFF102030.
        for (int i = 0; i < 4; i++) vertices.add(new LegacyVertexStream.Vertex(i, 0, 0, i % 2, 1, 0, 1, 0, 0xFF102030));
        var quad = new LegacyVertexStream.Primitive(7, "icon", vertices, LegacyVertexStream.RenderState.DEFAULT);
        BufferBuilder buffer = new BufferBuilder();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        TextureAtlasSprite sprite = new TextureAtlasSprite(new ResourceLocation("mfcl", "icon"), 0.5F, 0.75F, 0.25F, 0.5F);
        LegacyWorldRenderer.replay(new PoseStack(), buffer, sprite, List.of(quad), 0xF000F0, 0);
        // Each output vertex is a float array in which index 3 and 4 hold the mapped u and v and
        // index 5 holds red scaled to 0..1.
        List<float[]> out = buffer.m_231175_().vertices();
        assertEquals(4, out.size());
        // Vertex 1 has u 1, which maps to the sprite's 0.75; vertex 0 has v 1, which maps to 0.5;
        // and the red byte 0x10 becomes 16/255.
        assertEquals(0.75F, out.get(1)[3], 1e-6);
        assertEquals(0.5F, out.get(0)[4], 1e-6);
        assertEquals(0x10 / 255F, out.get(0)[5], 1e-6);
    }
}
