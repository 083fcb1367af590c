// Stand-in for Minecraft's Fluids, with the members the mod calls.
package net.minecraft.world.level.material;

public class Fluids {
}
