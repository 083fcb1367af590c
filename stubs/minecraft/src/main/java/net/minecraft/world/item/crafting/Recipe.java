// Stand-in for Minecraft's Recipe: a recipe with its id, serializer, result and ingredients.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public interface Recipe<C extends Container> {
    ResourceLocation m_6423_();

    RecipeSerializer<?> m_7707_();

    /** The result shown for the recipe. */
    ItemStack m_8043_(RegistryAccess access);

    default NonNullList<Ingredient> m_7527_() { return NonNullList.m_122779_(); }
}
