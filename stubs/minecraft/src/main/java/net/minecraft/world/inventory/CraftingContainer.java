// Stand-in for Minecraft's CraftingContainer, with the members the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public interface CraftingContainer extends Container {
}
