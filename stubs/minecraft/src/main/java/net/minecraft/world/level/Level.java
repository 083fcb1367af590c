// Stand-in for Minecraft's Level, with the members the mod calls.
package net.minecraft.world.level;

public abstract class Level implements LevelReader {
}
