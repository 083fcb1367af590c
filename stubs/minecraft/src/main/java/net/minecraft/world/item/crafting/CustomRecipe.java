// Stand-in for Minecraft's CustomRecipe, with the members the mod calls.
package net.minecraft.world.item.crafting;

public abstract class CustomRecipe implements CraftingRecipe {
}
