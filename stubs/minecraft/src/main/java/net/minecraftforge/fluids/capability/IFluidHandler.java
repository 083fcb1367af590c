// Stand-in for Forge's IFluidHandler, with the members the mod calls.
package net.minecraftforge.fluids.capability;

public interface IFluidHandler {
}
