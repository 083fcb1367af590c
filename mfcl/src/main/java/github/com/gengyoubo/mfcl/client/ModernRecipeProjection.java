/*
 * Builds a reverse map from modern item registry ids to untagged legacy catalog stacks, imports
 * every host item that has no legacy counterpart, then rebuilds the map so those imports resolve
 * too. On each recipe update a new projection converts shaped, shapeless and smelting recipes
 * whose result and every ingredient variant map back, and hands them to bridge.projectHostRecipes.
 * Recipes of other kinds or with unmappable items are counted as unsupported. lastResult is
 * cleared when an update starts and set only when projection completes, so null means it failed or
 * is still running.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.content.LegacyCraftingRecipes;
import github.com.gengyoubo.mfcl.content.LegacySmeltingRecipes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraftforge.client.event.RecipesUpdatedEvent;
import net.minecraftforge.common.MinecraftForge;

/** Projects modern host recipes into the legacy runtime, mapping items back
 * through the stacks ModernItemMapping renders for legacy entries. */
public final class ModernRecipeProjection {
    public record Result(int projected, int unsupported) {}
    /**
     * volatile so a reader on another thread sees the latest assignment.
     */
    private static volatile Result lastResult;
    private final LegacyClientData bridge;
    public static Result lastResult() { return lastResult; }
    /**
     * putIfAbsent keeps the first legacy stack in catalog order that renders to a given modern
     * item.
     */
    private final Map<String, LegacyClientData.Stack> reverse = new HashMap<>();

    public ModernRecipeProjection(LegacyClientData bridge) throws Exception {
        this.bridge = bridge;
        for (LegacyClientData.Stack legacy : bridge.catalog()) {
            // Tagged entries are skipped, so only plain legacy stacks become conversion targets.
            if (!legacy.tag().isEmpty()) continue;
            ItemStack modern = ModernItemMapping.renderStack(legacy);
            if (!modern.m_41619_())
                reverse.putIfAbsent(BuiltInRegistries.f_257033_.m_7981_(modern.m_41720_()).toString(), legacy);
        }
        ArrayList<LegacyClientData.HostItem> missing = new ArrayList<>();
        for (Item item : BuiltInRegistries.f_257033_) {
            String key = BuiltInRegistries.f_257033_.m_7981_(item).toString();
            ItemStack stack = new ItemStack(item);
            // Items already reachable through the reverse map are not imported again.
            if (stack.m_41619_() || reverse.containsKey(key)) continue;
            missing.add(new LegacyClientData.HostItem(key, stack.m_41786_().getString(),
                stack.m_41741_(), stack.m_41776_()));
        }
        // Register host items the legacy catalog lacks so recipes can reference them.
        bridge.importHostItems(missing);
        // Second pass: importHostItems adds catalog entries, and without this pass convert would
        // still return null for them; keys mapped by the first pass are kept.
        for (LegacyClientData.Stack legacy : bridge.catalog()) {
            if (!legacy.tag().isEmpty()) continue;
            ItemStack modern = ModernItemMapping.renderStack(legacy);
            if (!modern.m_41619_())
                reverse.putIfAbsent(BuiltInRegistries.f_257033_.m_7981_(modern.m_41720_()).toString(), legacy);
        }
    }

    public static void install(LegacyClientData bridge) {
        MinecraftForge.EVENT_BUS.addListener((RecipesUpdatedEvent event) -> {
            // Cleared first so a failed rebuild leaves null rather than the previous counts.
            lastResult = null;
            try {
                ModernRecipeProjection projection = new ModernRecipeProjection(bridge);
                ClientPacketListener connection =
                    Minecraft.m_91087_().m_91403_();
                // Without a connection there is no registry access to resolve results, so nothing
                // is projected.
                if (connection != null)
                    projection.update(event.getRecipeManager(), connection.m_105152_());
            } catch (Exception e) {
                LogUtils.getLogger()
                    .error("MFCL modern recipe projection failed", e);
            }
        });
    }

    public Result update(RecipeManager manager, RegistryAccess registries) throws Exception {
        ArrayList<LegacyClientData.HostRecipe> recipes = new ArrayList<>();
        int unsupported = 0;
        for (Recipe<?> recipe : manager.m_44051_()) {
            ResourceLocation serializer = BuiltInRegistries.f_256769_.m_7981_(recipe.m_7707_());
            // Skip recipes served by the legacy proxy serializers.
            if (LegacyCraftingRecipes.TYPE.equals(serializer) ||
                LegacySmeltingRecipes.TYPE.equals(serializer))
                continue;
            String kind;
            if (recipe instanceof ShapedRecipe) kind = "shaped";
            else if (recipe instanceof ShapelessRecipe) kind = "shapeless";
            else if (recipe instanceof SmeltingRecipe) kind = "smelting";
            else { unsupported++; continue; }

            // A recipe whose result cannot be mapped is counted as unsupported and skipped.
            LegacyClientData.Stack result = convert(recipe.m_8043_(registries));
            if (result == null) { unsupported++; continue; }
            ArrayList<List<LegacyClientData.Stack>> ingredients = new ArrayList<>();
            boolean supported = true;
            // Every candidate of every ingredient must map; one unmappable candidate drops the
            // whole recipe, while an ingredient with no candidates adds an empty variant list.
            for (Ingredient ingredient : recipe.m_7527_()) {
                ArrayList<LegacyClientData.Stack> variants = new ArrayList<>();
                for (ItemStack candidate : ingredient.m_43908_()) {
                    LegacyClientData.Stack value = convert(candidate);
                    if (value == null) { supported = false; break; }
                    variants.add(value);
                }
                ingredients.add(variants);
                if (!supported) break;
            }
            if (!supported) { unsupported++; continue; }
            // Non-shaped recipes get width and height 0, and non-cooking recipes get experience 0.
            int width = recipe instanceof ShapedRecipe shaped ? shaped.m_44220_() : 0;
            int height = recipe instanceof ShapedRecipe shaped ? shaped.m_44221_() : 0;
            float experience = recipe instanceof AbstractCookingRecipe cooking ?
                cooking.m_43750_() : 0;
            recipes.add(new LegacyClientData.HostRecipe(recipe.m_6423_().toString(), kind,
                width, height, ingredients, result, experience));
        }
        // The bridge returns its own count, which may differ from recipes.size().
        int projected = bridge.projectHostRecipes(recipes);
        LogUtils.getLogger().info(
            "MFCL: projected {} modern recipes into legacy runtime; {} recipes not representable yet",
            projected, unsupported);
        lastResult = new Result(projected, unsupported);
        return lastResult;
    }

    /**
     * Returns null for empty stacks and for any tagged stack except a damageable one whose tag
     * holds only the Damage key; damageable stacks carry their damage as metadata, others take the
     * legacy entry's metadata, and the count comes from the modern stack.
     */
    private LegacyClientData.Stack convert(ItemStack modern) {
        if (modern.m_41619_() || (modern.m_41782_() && !(modern.m_41763_()
            && modern.m_41783_().m_128431_().size() == 1 && modern.m_41783_().m_128441_("Damage")))) return null;
        LegacyClientData.Stack value = reverse.get(BuiltInRegistries.f_257033_.m_7981_(modern.m_41720_()).toString());
        if (value == null) return null;
        return new LegacyClientData.Stack(value.key(),
            modern.m_41763_() ? modern.m_41773_() : value.metadata(),
            modern.m_41613_(), value.name(), value.tag());
    }
}
