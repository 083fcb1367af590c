// Stand-in for Minecraft's RedstoneTorchBlock, with the members the mod calls.
package net.minecraft.world.level.block;

public class RedstoneTorchBlock extends TorchBlock {
}
