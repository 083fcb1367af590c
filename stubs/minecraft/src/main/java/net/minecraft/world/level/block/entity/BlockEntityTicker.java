// Stand-in for Minecraft's BlockEntityTicker, with the members the mod calls.
package net.minecraft.world.level.block.entity;

public interface BlockEntityTicker<T extends BlockEntity> {
}
