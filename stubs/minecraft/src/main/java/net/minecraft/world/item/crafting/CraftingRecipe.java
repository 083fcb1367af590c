// Stand-in for Minecraft's CraftingRecipe, with the members the mod calls.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe {
}
