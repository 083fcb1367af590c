// Stand-in for Minecraft's SlabBlock, with the members the mod calls.
package net.minecraft.world.level.block;

public class SlabBlock extends Block {
}
