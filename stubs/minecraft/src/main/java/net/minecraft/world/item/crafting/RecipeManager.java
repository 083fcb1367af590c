// Stand-in for Minecraft's RecipeManager: the recipes the world knows.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RecipeManager {
    private final List<Recipe<?>> recipes = new ArrayList<>();

    public RecipeManager(Collection<? extends Recipe<?>> recipes) { this.recipes.addAll(recipes); }

    public Collection<Recipe<?>> m_44051_() { return List.copyOf(recipes); }
}
