// Stand-in for Forge's IFluidHandlerItem: a fluid handler held in an item, which may change the item.
package net.minecraftforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    ItemStack getContainer();
}
