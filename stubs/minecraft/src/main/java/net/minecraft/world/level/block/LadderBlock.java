// Stand-in for Minecraft's LadderBlock, with the members the mod calls.
package net.minecraft.world.level.block;

public class LadderBlock extends Block {
}
