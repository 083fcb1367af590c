// Stand-in for Minecraft's BiomeSource, with the members the mod calls.
package net.minecraft.world.level.biome;

public abstract class BiomeSource {
}
