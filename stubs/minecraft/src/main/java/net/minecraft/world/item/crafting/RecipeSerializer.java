// Stand-in for Minecraft's RecipeSerializer, with the members the mod calls.
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T> {
}
