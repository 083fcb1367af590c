// Stand-in for Minecraft's Vec3, with the members the mod calls.
package net.minecraft.world.phys;

public class Vec3 {
}
