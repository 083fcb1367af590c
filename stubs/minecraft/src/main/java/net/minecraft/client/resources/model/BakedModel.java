// Stand-in for Minecraft's BakedModel with Forge's additions: the quads of a block or item model, with its lighting flags and particle sprite.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public interface BakedModel {
    /** The quads facing the side, or those not culled by any side when side is null. */
    List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random);

    boolean m_7541_();

    boolean m_7539_();

    boolean m_7547_();

    boolean m_7521_();

    TextureAtlasSprite m_6160_();

    default ItemTransforms m_7442_() { return ItemTransforms.f_111786_; }

    ItemOverrides m_7343_();

    /** Forge: the quads with the block's model data, in one render layer or all when it is null. */
    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType type) {
        return m_213637_(state, side, random);
    }

    /** Forge: the model data of the block at the position, read from the level when the chunk is built. */
    default ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) { return data; }

    /** Forge: the chunk layers the block model draws in, by default those of the block state. */
    default net.minecraftforge.client.ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        return net.minecraft.client.renderer.ItemBlockRenderTypes.getRenderLayers(state);
    }

    /** Forge: the render types the item model draws in; a model without quads draws in none. */
    default List<net.minecraft.client.renderer.RenderType> getRenderTypes(net.minecraft.world.item.ItemStack stack, boolean fabulous) { return List.of(); }
}
