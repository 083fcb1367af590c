// Stand-in for Minecraft's Heightmap, with the members the mod calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
}
