// Stand-in for Minecraft's AABB, with the members the mod calls.
package net.minecraft.world.phys;

public class AABB {
}
