// Stand-in for Minecraft's LevelReader, with the members the mod calls.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
}
