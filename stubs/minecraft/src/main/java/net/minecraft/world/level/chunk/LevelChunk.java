// Stand-in for Minecraft's LevelChunk, with the members the mod calls.
package net.minecraft.world.level.chunk;

public class LevelChunk {
}
