// Stand-in for Minecraft's BlockRenderDispatcher: draws block states; the stand-in has no rendering, so it draws nothing.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    /** The model of the state; the stand-in bakes no models, so every state has an empty one. */
    public net.minecraft.client.resources.model.BakedModel m_110910_(BlockState state) { return (s, side, random) -> java.util.List.of(); }

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay, ModelData data, RenderType type) {}
}
