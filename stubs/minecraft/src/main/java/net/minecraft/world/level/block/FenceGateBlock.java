// Stand-in for Minecraft's FenceGateBlock, with the members the mod calls.
package net.minecraft.world.level.block;

public class FenceGateBlock extends Block {
}
