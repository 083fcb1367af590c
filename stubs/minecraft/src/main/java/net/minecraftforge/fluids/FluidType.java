// Stand-in for Forge's FluidType, with the members the mod calls.
package net.minecraftforge.fluids;

public class FluidType {
}
