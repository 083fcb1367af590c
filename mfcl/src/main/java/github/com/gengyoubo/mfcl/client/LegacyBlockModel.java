package github.com.gengyoubo.mfcl.client;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyBlockRendering;
import github.com.gengyoubo.mfcl.bridge.LegacyVertexStream;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.data.ModelProperty;

/**
 * The baked model of an original block state whose original renderer the host can run. When a
 * chunk is built, the block is rendered by the original renderer against the host level around it
 * (so connected textures and neighbour-dependent shapes come out as in the original), and the
 * captured primitives become quads: render pass 0 in the block's own layer, pass 1 in the
 * translucent layer. Without level data, as for the item or the break animation, the isolated
 * rendering of the block alone is used. Everything else (lighting flags, particle sprite,
 * transforms, item overrides) comes from the original host model the wrapper replaces.
 */
public final class LegacyBlockModel implements BakedModel {
    /** The geometry captured where the block stands, handed from getModelData to getQuads. */
    static final ModelProperty<List<LegacyBlockRendering.Layer>> GEOMETRY = new ModelProperty<>();
    /** Keys whose capture failed, each reported once. */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    private final BakedModel original;
    private final ModernContentBridge content;
    private final String key;
    private final int metadata;

    public LegacyBlockModel(BakedModel original, ModernContentBridge content, String key, int metadata) {
        this.original = original;
        this.content = content;
        this.key = key;
        this.metadata = metadata;
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
        try {
            List<LegacyBlockRendering.Layer> layers = content.blockRendering()
                    .capture(key, metadata, content.renderView(level, pos));
            return ModelData.builder().with(GEOMETRY, layers).build();
        } catch (Exception | LinkageError failure) {
            if (REPORTED.add(key + "@" + metadata)) {
                LogUtils.getLogger().error("MFCL cannot render original block {}@{} in the world; its isolated form is used",
                        key, metadata, failure);
            }
            return data;
        }
    }

    /** The block's own layers and the translucent one, where render pass 1 is drawn. */
    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        return ChunkRenderTypeSet.union(original.getRenderTypes(state, random, data), ChunkRenderTypeSet.of(RenderType.m_110466_()));
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType type) {
        // The captured geometry is never culled by a side, so every quad is a general quad.
        if (side != null) return List.of();
        List<LegacyBlockRendering.Layer> layers = data == null ? null : data.get(GEOMETRY);
        if (layers == null) layers = content.blockRendering().isolated(key, metadata);
        Function<ResourceLocation, TextureAtlasSprite> atlas = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_);
        return quads(layers, type, primitive -> atlas.apply(ResourceLocation.parse(content.pack().worldTexture(primitive.texture()))));
    }

    /**
     * The quads of the layers drawn in the render type: pass 1 in the translucent layer, every
     * other pass in any other layer, all passes when no type is given. Primitives with a texture
     * of their own ("textures/" paths) are not on the block atlas and are left to the block entity
     * renderer.
     */
    static List<BakedQuad> quads(List<LegacyBlockRendering.Layer> layers, RenderType type,
                                 Function<LegacyVertexStream.Primitive, TextureAtlasSprite> sprites) {
        List<BakedQuad> quads = new ArrayList<>();
        boolean translucent = type == RenderType.m_110466_();
        for (LegacyBlockRendering.Layer layer : layers) {
            if (type != null && (layer.pass() == 1) != translucent) continue;
            for (LegacyVertexStream.Primitive primitive : layer.geometry()) {
                if (primitive.texture().contains("textures/")) continue;
                TextureAtlasSprite sprite = sprites.apply(primitive);
                List<LegacyVertexStream.Vertex> vertices = primitive.vertices();
                for (int[] quad : LegacyWorldRenderer.quads(primitive.mode(), vertices.size())) {
                    int[] data = new int[32];
                    for (int corner = 0; corner < 4; corner++) pack(data, corner, vertices.get(quad[corner]), sprite);
                    LegacyVertexStream.Vertex first = vertices.get(quad[0]);
                    quads.add(new BakedQuad(data, -1, Direction.m_122366_(first.nx(), first.ny(), first.nz()), sprite, true));
                }
            }
        }
        return quads;
    }

    /**
     * Writes one corner in the block vertex layout: x, y, z, colour as ABGR, u and v on the
     * sprite, light 0 (the chunk's light applies), and the normal packed as three signed bytes.
     */
    private static void pack(int[] data, int corner, LegacyVertexStream.Vertex vertex, TextureAtlasSprite sprite) {
        int at = corner * 8;
        int argb = vertex.argb();
        data[at] = Float.floatToRawIntBits(vertex.x());
        data[at + 1] = Float.floatToRawIntBits(vertex.y());
        data[at + 2] = Float.floatToRawIntBits(vertex.z());
        data[at + 3] = (argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16;
        data[at + 4] = Float.floatToRawIntBits(sprite.m_118367_(vertex.u() * 16.0));
        data[at + 5] = Float.floatToRawIntBits(sprite.m_118393_(vertex.v() * 16.0));
        data[at + 6] = 0;
        data[at + 7] = (Math.round(vertex.nx() * 127) & 0xFF)
                | (Math.round(vertex.ny() * 127) & 0xFF) << 8
                | (Math.round(vertex.nz() * 127) & 0xFF) << 16;
    }

    @Override
    public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
        return getQuads(state, side, random, ModelData.EMPTY, null);
    }

    @Override public boolean m_7541_() { return original.m_7541_(); }
    @Override public boolean m_7539_() { return original.m_7539_(); }
    @Override public boolean m_7547_() { return original.m_7547_(); }
    @Override public boolean m_7521_() { return original.m_7521_(); }
    @Override public TextureAtlasSprite m_6160_() { return original.m_6160_(); }
    @Override public ItemTransforms m_7442_() { return original.m_7442_(); }
    @Override public ItemOverrides m_7343_() { return original.m_7343_(); }
}
