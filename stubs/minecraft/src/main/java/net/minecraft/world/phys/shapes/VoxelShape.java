// Stand-in for Minecraft's VoxelShape, with the members the mod calls.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
