// Stand-in for Minecraft's WorldGenRegion, with the members the mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.LevelReader;

public class WorldGenRegion implements LevelReader {
}
