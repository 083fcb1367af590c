// Stand-in for Forge's FluidStack, with the members the mod calls.
package net.minecraftforge.fluids;

public class FluidStack {
}
