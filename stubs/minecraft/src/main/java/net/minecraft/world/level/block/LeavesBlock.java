// Stand-in for Minecraft's LeavesBlock, with the members the mod calls.
package net.minecraft.world.level.block;

public class LeavesBlock extends Block {
}
