// Stand-in for Minecraft's Recipe: what every recipe tells about itself.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;

public interface Recipe<C> {
    ResourceLocation m_6423_();

    RecipeSerializer<?> m_7707_();

    /** The ingredients, slot by slot; none for recipes that match in code. */
    default NonNullList<Ingredient> m_7527_() { return NonNullList.m_122779_(); }
}
