// Stand-in for Minecraft's TorchBlock, with the members the mod calls.
package net.minecraft.world.level.block;

public class TorchBlock extends Block {
}
