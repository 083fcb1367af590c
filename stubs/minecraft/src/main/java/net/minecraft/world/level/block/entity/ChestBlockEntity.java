// Stand-in for Minecraft's ChestBlockEntity, with the members the mod calls.
package net.minecraft.world.level.block.entity;

public class ChestBlockEntity extends RandomizableContainerBlockEntity {
}
