// Stand-in for Minecraft's FluidState, with the members the mod calls.
package net.minecraft.world.level.material;

public class FluidState {
}
