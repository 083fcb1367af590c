// Stand-in for Minecraft's BlockPos, with the members the mod calls.
package net.minecraft.core;

public class BlockPos {
}
