// Stand-in for Forge's IIngredientSerializer, with the members the mod calls.
package net.minecraftforge.common.crafting;

public interface IIngredientSerializer<T> {
}
