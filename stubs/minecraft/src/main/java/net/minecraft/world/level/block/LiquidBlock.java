// Stand-in for Minecraft's LiquidBlock, with the members the mod calls.
package net.minecraft.world.level.block;

public class LiquidBlock extends Block {
}
