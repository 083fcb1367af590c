// Stand-in for Minecraft's Biomes, with the members the mod calls.
package net.minecraft.world.level.biome;

public class Biomes {
}
