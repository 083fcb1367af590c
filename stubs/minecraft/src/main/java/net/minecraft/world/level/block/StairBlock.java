// Stand-in for Minecraft's StairBlock, with the members the mod calls.
package net.minecraft.world.level.block;

public class StairBlock extends Block {
}
