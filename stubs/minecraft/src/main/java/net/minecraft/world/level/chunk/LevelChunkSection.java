// Stand-in for Minecraft's LevelChunkSection, with the members the mod calls.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
}
