// Stand-in for Minecraft's CookingBookCategory: the recipe book tab of a cooking recipe.
package net.minecraft.world.item.crafting;

public enum CookingBookCategory { FOOD, BLOCKS, MISC }
