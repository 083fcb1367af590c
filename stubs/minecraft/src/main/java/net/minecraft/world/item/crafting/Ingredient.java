// Stand-in for Minecraft's Ingredient, with the members the mod calls.
package net.minecraft.world.item.crafting;

public class Ingredient {
}
