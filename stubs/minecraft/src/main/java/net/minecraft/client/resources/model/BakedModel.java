// Stand-in for Minecraft's BakedModel: the quads of a model, by face.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface BakedModel {
    List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random);

    /** The sprite of the model's particles; a model without one shows the missing texture. */
    default net.minecraft.client.renderer.texture.TextureAtlasSprite m_6160_() {
        return new net.minecraft.client.renderer.texture.TextureAtlasSprite(new net.minecraft.resources.ResourceLocation("minecraft", "missingno"), 0, 1, 0, 1);
    }

    /** Forge: the render types the item model draws in; a model without quads draws in none. */
    default List<net.minecraft.client.renderer.RenderType> getRenderTypes(net.minecraft.world.item.ItemStack stack, boolean fabulous) { return List.of(); }
}
