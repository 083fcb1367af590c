// Stand-in for Minecraft's Biome, with the members the mod calls.
package net.minecraft.world.level.biome;

public class Biome {
}
