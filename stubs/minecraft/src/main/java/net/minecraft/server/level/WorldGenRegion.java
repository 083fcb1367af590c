// Stand-in for Minecraft's WorldGenRegion: the part of a level a generation step may read; the stand-in world generates nothing, so none is made.
package net.minecraft.server.level;

import net.minecraft.world.level.LevelReader;

public abstract class WorldGenRegion implements LevelReader {
}
