// Stand-in for Minecraft's RecipeManager: the recipes the game knows, by id.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class RecipeManager {
    private final Map<ResourceLocation, Recipe<?>> recipes = new LinkedHashMap<>();

    /** Replaces the known recipes, as loading data or a server's update does. */
    public void m_44024_(Iterable<? extends Recipe<?>> replacement) {
        recipes.clear();
        for (Recipe<?> recipe : replacement) recipes.put(recipe.m_6423_(), recipe);
    }

    public Collection<Recipe<?>> m_44051_() { return List.copyOf(recipes.values()); }

    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) { return Optional.ofNullable(recipes.get(id)); }

    /** Reads a recipe from its JSON: the "type" names the serializer that reads the rest. */
    public static Recipe<?> m_44045_(ResourceLocation id, com.google.gson.JsonObject json) {
        ResourceLocation type = ResourceLocation.parse(json.get("type").getAsString());
        RecipeSerializer<?> serializer = net.minecraft.core.registries.BuiltInRegistries.f_256769_.m_6612_(type)
                .orElseThrow(() -> new com.google.gson.JsonSyntaxException("Invalid or unsupported recipe type '" + type + "'"));
        return (Recipe<?>) serializer.m_6729_(id, json);
    }
}
