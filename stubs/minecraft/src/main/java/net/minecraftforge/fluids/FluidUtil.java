// Stand-in for Forge's FluidUtil, with the members the mod calls.
package net.minecraftforge.fluids;

public class FluidUtil {
}
