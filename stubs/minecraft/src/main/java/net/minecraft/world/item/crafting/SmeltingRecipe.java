// Stand-in for Minecraft's SmeltingRecipe, with the members the mod calls.
package net.minecraft.world.item.crafting;

public class SmeltingRecipe {
}
