// Stand-in for Minecraft's CropBlock, with the members the mod calls.
package net.minecraft.world.level.block;

public class CropBlock extends Block {
}
