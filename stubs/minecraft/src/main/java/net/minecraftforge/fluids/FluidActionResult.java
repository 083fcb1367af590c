// Stand-in for Forge's FluidActionResult, with the members the mod calls.
package net.minecraftforge.fluids;

public class FluidActionResult {
}
