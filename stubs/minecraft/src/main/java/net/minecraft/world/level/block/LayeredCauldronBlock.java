// Stand-in for Minecraft's LayeredCauldronBlock, with the members the mod calls.
package net.minecraft.world.level.block;

public class LayeredCauldronBlock extends Block {
}
