// Stand-in for Minecraft's BlockRenderDispatcher: draws block states from their baked models; the stand-in bakes no models, so it draws nothing.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    /** The model of the state; the stand-in bakes no models, so every state has an empty one. */
    public net.minecraft.client.resources.model.BakedModel m_110910_(BlockState state) { return EMPTY; }

    private static final net.minecraft.client.resources.model.BakedModel EMPTY = new net.minecraft.client.resources.model.BakedModel() {
        @Override public java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> m_213637_(BlockState state, net.minecraft.core.Direction side, net.minecraft.util.RandomSource random) { return java.util.List.of(); }
        @Override public boolean m_7541_() { return false; }
        @Override public boolean m_7539_() { return false; }
        @Override public boolean m_7547_() { return false; }
        @Override public boolean m_7521_() { return false; }
        @Override public net.minecraft.client.renderer.texture.TextureAtlasSprite m_6160_() { return null; }
        @Override public net.minecraft.client.renderer.block.model.ItemOverrides m_7343_() { return net.minecraft.client.renderer.block.model.ItemOverrides.f_111734_; }
    };

    /** Draws one block state at the pose's origin, with the light and overlay, into its layer or the one given. */
    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay, ModelData data, RenderType type) {}

    public void m_110912_(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        renderSingleBlock(state, pose, buffers, light, overlay, ModelData.EMPTY, null);
    }
}
