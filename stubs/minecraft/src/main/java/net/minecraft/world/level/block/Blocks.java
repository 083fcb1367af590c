// Stand-in for Minecraft's Blocks, with the members the mod calls.
package net.minecraft.world.level.block;

public class Blocks {
}
