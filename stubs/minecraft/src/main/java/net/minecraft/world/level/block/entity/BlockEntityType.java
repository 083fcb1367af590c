// Stand-in for Minecraft's BlockEntityType, with the members the mod calls.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends BlockEntity> {
}
