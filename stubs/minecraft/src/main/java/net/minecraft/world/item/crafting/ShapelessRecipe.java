// Stand-in for Minecraft's ShapelessRecipe, with the members the mod calls.
package net.minecraft.world.item.crafting;

public class ShapelessRecipe implements CraftingRecipe {
}
