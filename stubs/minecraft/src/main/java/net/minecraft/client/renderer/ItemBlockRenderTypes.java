// Stand-in for Minecraft's ItemBlockRenderTypes: the chunk layer each fluid is drawn in.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.material.Fluid;

public class ItemBlockRenderTypes {
    private static final Map<Fluid, RenderType> FLUIDS = new HashMap<>();

    private ItemBlockRenderTypes() {}

    /** Forge: draws the fluid in the layer. */
    public static void setRenderLayer(Fluid fluid, RenderType type) { FLUIDS.put(fluid, type); }

    /** The fluid's layer; solid unless set. */
    public static RenderType m_109287_(net.minecraft.world.level.material.FluidState fluid) { return FLUIDS.getOrDefault(fluid.m_76152_(), RenderType.m_110451_()); }
}
