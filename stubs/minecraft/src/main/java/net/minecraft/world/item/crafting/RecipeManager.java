// Stand-in for Minecraft's RecipeManager: the recipes the world knows, and reading one recipe from its JSON through the serializer its type names.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class RecipeManager {
    private final List<Recipe<?>> recipes = new ArrayList<>();

    public RecipeManager(Collection<? extends Recipe<?>> recipes) { this.recipes.addAll(recipes); }

    public Collection<Recipe<?>> m_44051_() { return List.copyOf(recipes); }

    public static Recipe<?> m_44045_(ResourceLocation id, JsonObject json) {
        String type = json.has("type") ? json.get("type").getAsString() : "";
        RecipeSerializer<?> serializer = type.isEmpty() ? null : BuiltInRegistries.f_256769_.m_7745_(ResourceLocation.m_135820_(type));
        if (serializer == null) throw new JsonSyntaxException("Invalid or unsupported recipe type '" + type + "'");
        return (Recipe<?>) serializer.m_6729_(id, json);
    }
}
