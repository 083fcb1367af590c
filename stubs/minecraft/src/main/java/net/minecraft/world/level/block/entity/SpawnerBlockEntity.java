// Stand-in for Minecraft's SpawnerBlockEntity, with the members the mod calls.
package net.minecraft.world.level.block.entity;

public class SpawnerBlockEntity extends BlockEntity {
}
