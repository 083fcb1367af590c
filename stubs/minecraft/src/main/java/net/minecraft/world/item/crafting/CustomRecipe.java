// Stand-in for Minecraft's CustomRecipe: a crafting recipe with code-defined matching.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public abstract class CustomRecipe implements CraftingRecipe {
    private final ResourceLocation id;

    protected CustomRecipe(ResourceLocation id, CraftingBookCategory category) { this.id = id; }

    @Override public ResourceLocation m_6423_() { return id; }

    /** Its result depends on the grid, so none is shown. */
    @Override public net.minecraft.world.item.ItemStack m_8043_(net.minecraft.core.RegistryAccess access) { return net.minecraft.world.item.ItemStack.f_41583_; }
}
