// Stand-in for Forge's CraftingHelper: the ingredient serializers by id, and reading stacks from recipe JSON.
package net.minecraftforge.common.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public class CraftingHelper {
    private static final Map<ResourceLocation, IIngredientSerializer<?>> INGREDIENTS = new HashMap<>();

    public static synchronized <T extends Ingredient> IIngredientSerializer<T> register(ResourceLocation key, IIngredientSerializer<T> serializer) {
        // Only the key is checked; Forge also refuses a serializer already registered under
        // another key.
        if (INGREDIENTS.containsKey(key)) throw new IllegalStateException("Duplicate recipe ingredient serializer: " + key);
        INGREDIENTS.put(key, serializer);
        return serializer;
    }

    public static IIngredientSerializer<?> getIngredientSerializer(ResourceLocation key) { return INGREDIENTS.get(key); }

    /** Reads {"item", "count", "nbt"}; unknown items are refused. */
    public static ItemStack getItemStack(JsonObject json, boolean readNBT) {
        // A missing item field throws NullPointerException here; Forge throws JsonSyntaxException.
        String id = json.get("item").getAsString();
        Item item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(id));
        if (item == null) throw new JsonSyntaxException("Unknown item '" + id + "'");
        ItemStack stack = new ItemStack(item, json.has("count") ? json.get("count").getAsInt() : 1);
        if (readNBT && json.has("nbt")) {
            try {
                stack.m_41751_(TagParser.m_129359_(json.get("nbt").isJsonObject() ? json.get("nbt").toString() : json.get("nbt").getAsString()));
            } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
                throw new JsonSyntaxException("Invalid NBT Entry: " + e);
            }
        }
        return stack;
    }
}
