// Stand-in for Minecraft's BlockEntityRendererProvider: makes the renderer of a block entity type when renderers are built.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> m_173570_(Context context);

    /** What a renderer is built with; the stand-in has no dispatchers to hand over. */
    class Context {
        public Context() {}
    }
}
