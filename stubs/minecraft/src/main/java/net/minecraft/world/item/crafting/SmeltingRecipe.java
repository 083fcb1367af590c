// Stand-in for Minecraft's SmeltingRecipe: a furnace recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public abstract class SmeltingRecipe extends AbstractCookingRecipe {
    /**
     * Minecraft passes the smelting recipe type to its parent here; this stub passes none.
     */
    public SmeltingRecipe(ResourceLocation id, String group, CookingBookCategory category, Ingredient ingredient, ItemStack result, float experience, int time) {
        super(id, group, category, ingredient, result, experience, time);
    }
}
