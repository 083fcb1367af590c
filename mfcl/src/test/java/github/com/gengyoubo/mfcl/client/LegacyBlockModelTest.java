/*
 * Checks how legacy render passes become baked quads: which passes each render type selects, and
 * how each vertex is packed into 32 ints with its texture coordinates moved onto the atlas sprite.
 * The sprite lookup returns the same sprite for every primitive, so only selection and packing are
 * under test.
 */
package github.com.gengyoubo.mfcl.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import github.com.gengyoubo.mfcl.bridge.LegacyBlockRendering;
import github.com.gengyoubo.mfcl.bridge.LegacyVertexStream;
import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class LegacyBlockModelTest {
    private static final LegacyVertexStream.RenderState PLAIN = LegacyVertexStream.RenderState.DEFAULT;

    /**
     * Vertex arguments run x, y, z, u, v, normal x, y, z, then the ARGB colour; the first
     * Primitive argument is the mode, 7 here.
     */
    private static LegacyVertexStream.Primitive top(String texture) {
        // A quad on the top face, facing up, coloured red with full alpha.
        return new LegacyVertexStream.Primitive(7, texture, List.of(
                new LegacyVertexStream.Vertex(0, 1, 0, 0, 0, 0, 1, 0, 0xFFFF0000),
                new LegacyVertexStream.Vertex(0, 1, 1, 0, 1, 0, 1, 0, 0xFFFF0000),
                new LegacyVertexStream.Vertex(1, 1, 1, 1, 1, 0, 1, 0, 0xFFFF0000),
                new LegacyVertexStream.Vertex(1, 1, 0, 1, 0, 0, 1, 0, 0xFFFF0000)), PLAIN);
    }

    @Test
    void passesGoToTheirLayersAndVerticesArePackedOnTheSprite() {
        // The asserts below show where coordinates land on this sprite: u 0 packs as 0.5, u 1 as
        // 0.75 and v 1 as 0.5.
        TextureAtlasSprite sprite = new TextureAtlasSprite(new ResourceLocation("thaumcraft", "block/arcane_stone"), 0.5F, 0.75F, 0.25F, 0.5F);
        List<LegacyBlockRendering.Layer> layers = List.of(
                new LegacyBlockRendering.Layer(0, List.of(top("thaumcraft:arcane_stone"), top("thaumcraft:textures/models/jar.png"))),
                new LegacyBlockRendering.Layer(1, List.of(top("thaumcraft:arcane_stone"), top("thaumcraft:arcane_stone"))));

        // The jar.png pass names a texture file path rather than a sprite and is dropped, so layer
        // 0 gives one quad and layer 1 gives two, three in all.
        assertEquals(3, LegacyBlockModel.quads(layers, null, primitive -> sprite).size(), "all passes, no standalone textures");
        // These counts match layer 0 without its dropped pass (one) and layer 1 with both of its
        // passes (two).
        assertEquals(1, LegacyBlockModel.quads(layers, RenderType.m_110451_(), primitive -> sprite).size());
        assertEquals(2, LegacyBlockModel.quads(layers, RenderType.m_110466_(), primitive -> sprite).size());

        BakedQuad quad = LegacyBlockModel.quads(layers, RenderType.m_110451_(), primitive -> sprite).get(0);
        // Each vertex takes 8 ints, so vertex n starts at 8 * n: offsets 0 to 2 hold the position,
        // 3 the colour, 4 and 5 u and v, and 7 the packed normal.
        int[] data = quad.m_111303_();
        assertEquals(32, data.length);
        assertEquals(Direction.UP, quad.m_111306_());
        assertEquals(1.0F, Float.intBitsToFloat(data[8 + 1]));
        assertEquals(1.0F, Float.intBitsToFloat(data[8 + 2]));
        assertEquals(0xFF0000FF, data[3], "red ARGB becomes ABGR");
        assertEquals(0.5F, Float.intBitsToFloat(data[4]));
        assertEquals(0.5F, Float.intBitsToFloat(data[8 + 5]), "v 1 is the bottom of the sprite");
        assertEquals(0.75F, Float.intBitsToFloat(data[16 + 4]), "u 1 is the right of the sprite");
        // The normal (0, 1, 0) is scaled to 127 and stored in the second byte.
        assertEquals(127 << 8, data[7], "the normal points up");
    }
}
