// Stand-in for Minecraft's BlockState, with the members the mod calls.
package net.minecraft.world.level.block.state;

public class BlockState {
}
