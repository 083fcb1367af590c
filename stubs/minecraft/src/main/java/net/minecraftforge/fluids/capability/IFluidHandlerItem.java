// Stand-in for Forge's IFluidHandlerItem, with the members the mod calls.
package net.minecraftforge.fluids.capability;

public interface IFluidHandlerItem extends IFluidHandler {
}
