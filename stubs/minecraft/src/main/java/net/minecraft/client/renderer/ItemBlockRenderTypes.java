// Stand-in for Minecraft's ItemBlockRenderTypes: the render layer each fluid and block state is drawn in.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.client.ChunkRenderTypeSet;

public final class ItemBlockRenderTypes {
    private static final Map<Fluid, RenderType> FLUIDS = new HashMap<>();

    private ItemBlockRenderTypes() {}

    public static void setRenderLayer(Fluid fluid, RenderType type) { FLUIDS.put(fluid, type); }

    /** Forge: the layers a block state draws in: solid for a block given no other layer, as none is here. */
    public static ChunkRenderTypeSet getRenderLayers(BlockState state) { return ChunkRenderTypeSet.of(RenderType.m_110451_()); }
}
