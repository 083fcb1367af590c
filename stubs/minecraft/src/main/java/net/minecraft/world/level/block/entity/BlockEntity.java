// Stand-in for Minecraft's BlockEntity, with the members the mod calls.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
