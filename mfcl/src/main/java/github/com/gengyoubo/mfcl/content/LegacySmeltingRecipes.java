/*
 * Registers a recipe serializer under mfcl:legacy_smelting whose recipes carry only an original
 * hash. Both JSON loading and network reading rebuild the recipe from the active bridge's smelting
 * definition for that hash, and writing sends just the hash. Both sides therefore need an active
 * bridge that holds the same definitions.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import github.com.gengyoubo.mfcl.bridge.LegacyCrafting;

import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.RegisterEvent;

/** Publishes original smelting definitions as native smelting recipes. */
public final class LegacySmeltingRecipes {
    public static final ResourceLocation TYPE =
            ResourceLocation.fromNamespaceAndPath("mfcl", "legacy_smelting");
    private static final Serializer SERIALIZER = new Serializer();

    private LegacySmeltingRecipes() {}

    /**
     * Registration happens on the serializer registry's RegisterEvent, and one serializer instance
     * is shared by every recipe.
     */
    public static void install(IEventBus bus) {
        bus.addListener((RegisterEvent event) -> event.register(Registries.f_256764_,
                helper -> helper.register(TYPE, SERIALIZER)));
    }

    private static ModernContentBridge bridge() {
        // Fails with NullPointerException when no bridge is active.
        return Objects.requireNonNull(ModernContentBridge.active());
    }

    private static Smelting create(ResourceLocation id, String hash) {
        ModernContentBridge content = bridge();
        // Lookup failures here are not wrapped; only converting the inputs and output turns
        // failures into a JsonParseException.
        LegacyCrafting.Smelting definition = content.crafting().smeltingDefinition(hash);
        try {
            Ingredient ingredient = LegacyCraftingRecipes.ingredient(definition.inputs(), false);
            ItemStack result = content.gameplayStack(definition.output());
            return new Smelting(id, hash, ingredient, result, definition.experience());
        } catch (Exception failure) {
            throw new JsonParseException("Cannot publish original smelting recipe " + hash,
                    failure);
        }
    }

    private interface Original {
        String original();
    }

    private static final class Smelting extends SmeltingRecipe implements Original {
        private final String hash;

        Smelting(ResourceLocation id, String hash, Ingredient ingredient, ItemStack result,
                float experience) {
            // Every legacy recipe gets the group mfcl_legacy, the MISC book category and a fixed
            // cook time of 200.
            super(id, "mfcl_legacy", CookingBookCategory.MISC, ingredient, result,
                    experience, 200);
            this.hash = hash;
        }

        @Override
        public String original() {
            return hash;
        }

        /**
         * Points back to this serializer, so the recipe is written as its hash alone.
         */
        @Override
        public RecipeSerializer<?> m_7707_() {
            return SERIALIZER;
        }
    }

    private static final class Serializer implements RecipeSerializer<Smelting> {
        @Override
        public Smelting m_6729_(ResourceLocation id, JsonObject json) {
            // The JSON needs a string field named original; other fields are ignored.
            return create(id, json.get("original").getAsString());
        }

        @Override
        public Smelting m_8005_(ResourceLocation id, FriendlyByteBuf data) {
            // Reading and writing use the same limit of 64, and the two must stay in step.
            return create(id, data.m_130136_(64));
        }

        @Override
        public void m_6178_(FriendlyByteBuf data, Smelting recipe) {
            data.m_130072_(recipe.original(), 64);
        }
    }
}
