// Stand-in for Minecraft's LevelStem: a dimension as a world's data declares it.
package net.minecraft.world.level.dimension;

public class LevelStem {
}
