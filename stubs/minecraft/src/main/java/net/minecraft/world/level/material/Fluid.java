// Stand-in for Minecraft's Fluid, with the members the mod calls.
package net.minecraft.world.level.material;

public class Fluid {
}
