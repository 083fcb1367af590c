// Stand-in for Minecraft's BlockEntityRendererProvider: makes a block entity type's renderer from the renderer context.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> m_173570_(Context context);

    /** What renderers are made with. */
    final class Context {
    }
}
