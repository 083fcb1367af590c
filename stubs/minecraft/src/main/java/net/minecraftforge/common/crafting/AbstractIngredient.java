// Stand-in for Forge's AbstractIngredient, with the members the mod calls.
package net.minecraftforge.common.crafting;

import net.minecraft.world.item.crafting.Ingredient;

public abstract class AbstractIngredient extends Ingredient {
}
