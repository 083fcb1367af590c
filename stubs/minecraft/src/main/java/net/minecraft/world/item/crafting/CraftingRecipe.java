// Stand-in for Minecraft's CraftingRecipe: a recipe over a crafting grid.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface CraftingRecipe extends Recipe<CraftingContainer> {
    ResourceLocation m_6423_();

    boolean m_5818_(CraftingContainer grid, Level level);

    ItemStack m_5874_(CraftingContainer grid, RegistryAccess access);

    boolean m_8004_(int width, int height);

    RecipeSerializer<?> m_7707_();

    /** What stays in the grid after crafting: each slot's crafting remainder, none by default. */
    default NonNullList<ItemStack> m_7457_(CraftingContainer grid) { return NonNullList.m_122780_(grid.m_6643_(), ItemStack.f_41583_); }
}
