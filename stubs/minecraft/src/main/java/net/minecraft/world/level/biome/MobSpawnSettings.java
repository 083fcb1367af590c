// Stand-in for Minecraft's MobSpawnSettings, with the members the mod calls.
package net.minecraft.world.level.biome;

public class MobSpawnSettings {
}
