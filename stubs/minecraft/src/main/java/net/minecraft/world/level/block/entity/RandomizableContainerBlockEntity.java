// Stand-in for Minecraft's RandomizableContainerBlockEntity, with the members the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.Container;

public abstract class RandomizableContainerBlockEntity extends BlockEntity implements Container {
}
