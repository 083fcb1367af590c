// Stand-in for Forge's ForgeRenderTypes: Forge's extra render types, each made once when first asked for.
package net.minecraftforge.client;

import java.util.function.Supplier;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.inventory.InventoryMenu;

public enum ForgeRenderTypes {
    /** Translucent item layers over the block atlas, blending each sprite's alpha. */
    ITEM_LAYERED_TRANSLUCENT(() -> RenderType.m_110473_(InventoryMenu.f_39692_));

    private final Supplier<RenderType> factory;
    private RenderType type;

    ForgeRenderTypes(Supplier<RenderType> factory) { this.factory = factory; }

    public synchronized RenderType get() {
        if (type == null) type = factory.get();
        return type;
    }
}
