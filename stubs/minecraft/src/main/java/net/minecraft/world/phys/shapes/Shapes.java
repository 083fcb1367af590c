// Stand-in for Minecraft's Shapes, with the members the mod calls.
package net.minecraft.world.phys.shapes;

public class Shapes {
}
