/*
 * Registers a recipe serializer under mfcl:legacy_crafting whose payload is only an original
 * recipe hash, plus an mfcl:legacy_stack ingredient type. create asks the active
 * ModernContentBridge for the hash's definition and builds a Shaped, Shapeless or Dynamic recipe.
 * Each of these sends matching, assembly and leftovers back through matches, assemble and
 * remaining, which convert the grid into original stacks via input and legacy. Ingredients for the
 * superclasses are StackIngredient lists of Option variants. Every path needs
 * ModernContentBridge.active() to be non-null.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyCrafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.crafting.AbstractIngredient;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.common.crafting.IIngredientSerializer;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Publishes original ordinary crafting recipes. The JSON only holds a lookup key; ingredient
 * matching, assembly and leftovers are delegated to the original crafting logic.
 */
public final class LegacyCraftingRecipes {
    /**
     * Registry id under which install registers SERIALIZER, so recipe JSON whose type is this id
     * is read by create.
     */
    public static final ResourceLocation TYPE =
            ResourceLocation.fromNamespaceAndPath("mfcl", "legacy_crafting");

    /**
     * One instance shared by all three recipe classes, so a recipe written by m_6178_ is always
     * read back through the same create path.
     */
    private static final Serializer SERIALIZER = new Serializer();

    private LegacyCraftingRecipes() {
    }

    /**
     * Adds two listeners to the bus: one registers SERIALIZER under TYPE during the RegisterEvent
     * for Registries.f_256764_, the other registers the legacy_stack ingredient serializer inside
     * enqueueWork during common setup.
     */
    public static void install(IEventBus bus) {
        bus.addListener((RegisterEvent event) -> event.register(
                Registries.f_256764_,
                helper -> helper.register(TYPE, SERIALIZER)));
        bus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() -> CraftingHelper.register(
                ResourceLocation.fromNamespaceAndPath("mfcl", "legacy_stack"), StackIngredient.SERIALIZER)));
    }

    /**
     * Every helper goes through this; with no active bridge it throws NullPointerException instead
     * of returning null.
     */
    private static ModernContentBridge bridge() {
        return Objects.requireNonNull(ModernContentBridge.active());
    }

    /**
     * Dynamic definitions skip ingredient building and become a Dynamic recipe holding only the
     * hash. Otherwise each input list becomes one ingredient in order, the output is mapped
     * through the bridge, and shaped definitions keep their width and height. Failures inside the
     * try, including ingredient errors, are rethrown as JsonParseException naming the hash; a
     * failure in the definition lookup itself propagates unchanged.
     */
    private static CraftingRecipe create(ResourceLocation id, String hash) {
        ModernContentBridge content = bridge();
        LegacyCrafting.Definition definition = content.crafting().definition(hash);
        NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
        if (definition.dynamic()) {
            return new Dynamic(id, hash);
        }
        try {
            for (List<LegacyClientData.Stack> input : definition.inputs()) {
                ingredients.add(ingredient(input, definition.strictNbt()));
            }
            ItemStack result = content.gameplayStack(definition.output());
            return definition.shaped()
                    ? new Shaped(id, hash, definition.width(), definition.height(), ingredients, result)
                    : new Shapeless(id, hash, ingredients, result);
        } catch (Exception failure) {
            throw new JsonParseException("Cannot publish original ordinary recipe " + hash, failure);
        }
    }

    /**
     * Builds one ingredient from the original alternatives of a single slot. Each alternative is
     * expanded, mapped to a host stack through recipeStack, and kept as an Option unless one with
     * the same wildcard flag and a stack equal under m_150942_ is already present. If nothing
     * survives, the slot fails with JsonParseException.
     */
    static Ingredient ingredient(List<LegacyClientData.Stack> input, boolean strictNbt) throws Exception {
        ModernContentBridge content = bridge();
        // An input list with no alternatives returns Ingredient.f_43901_ instead of reaching the
        // no-representation error below.
        if (input.isEmpty()) {
            return Ingredient.f_43901_;
        }
        ArrayList<Option> variants = new ArrayList<>();
        for (LegacyClientData.Stack old : input) {
            // Metadata 32767 (the value of Short.MAX_VALUE) marks a wildcard: the catalog for the
            // key is listed and its own 32767 entries are filtered out, so each concrete variant
            // is mapped separately. Example: a catalog holding metadata 0, 1 and 32767 yields
            // candidates 0 and 1.
            boolean wildcard = old.metadata() == 32767;
            List<LegacyClientData.Stack> candidates = wildcard
                    ? content.services().items().catalog(old.key()).stream()
                        .filter(stack -> stack.metadata() != 32767)
                        .toList()
                    : List.of(old);
            // An empty catalog falls back to metadata 0, count 1, an empty name and the original
            // tag, so a wildcard still yields one candidate.
            if (candidates.isEmpty()) {
                candidates = List.of(new LegacyClientData.Stack(old.key(), 0, 1, "", old.tag()));
            }
            for (LegacyClientData.Stack candidate : candidates) {
                ItemStack mapped = recipeStack(candidate);
                // Deduplication compares wildcard flag and stack together, so one stack can appear
                // twice, once as a wildcard option and once as an exact one.
                if (!mapped.m_41619_() && variants.stream().noneMatch(
                        o -> o.wildcard() == wildcard && ItemStack.m_150942_(o.stack(), mapped))) {
                    variants.add(new Option(mapped, wildcard, strictNbt));
                }
            }
        }
        if (variants.isEmpty()) {
            throw new JsonParseException("No host ingredient representation for original stack: " + input);
        }
        // strictNbt comes from the definition, so it is the same for every Option of this
        // ingredient.
        return new StackIngredient(variants);
    }

    /**
     * Maps one original stack to a host stack, with two fallbacks when the direct mapping gives a
     * stack for which m_41619_ is true: minecraft:potion goes through LegacyVanillaStacks, and
     * other minecraft: keys with metadata above zero, not Short.MAX_VALUE, and an empty tag may be
     * remapped at metadata 0.
     */
    private static ItemStack recipeStack(LegacyClientData.Stack old) throws Exception {
        ModernContentBridge content = bridge();
        ItemStack mapped = content.mapStack(old);
        // An UnsupportedOperationException from the potion conversion yields ItemStack.f_41583_
        // instead of propagating.
        if (mapped.m_41619_() && old.key().equals("minecraft:potion")) {
            try {
                return LegacyVanillaStacks.toHost(content.services(), old);
            } catch (UnsupportedOperationException unmapped) {
                return ItemStack.f_41583_;
            }
        }
        if (mapped.m_41619_()
                && old.metadata() > 0
                && old.metadata() != Short.MAX_VALUE
                && old.key().startsWith("minecraft:")
                && old.tag().isEmpty()) {
            // The original item is inspected by reflection through the services class loader; the
            // remap applies only when the item is non-null and both func_77614_k and func_77645_m
            // return false for it.
            Object item = content.services().items().legacyItem(old.key());
            Class<?> type = content.services().loader().loadClass("net.minecraft.item.Item");
            if (item != null
                    && !(Boolean) type.getMethod("func_77614_k").invoke(item)
                    && !(Boolean) type.getMethod("func_77645_m").invoke(item)) {
                // Remaps at metadata 0 with the original count and name but no tag, then stores
                // the original metadata as metadata inside mfcl_legacy, which legacy reads back.
                // Example: a key at metadata 4 maps as metadata 0 carrying 4 in that tag.
                mapped = content.mapStack(
                        new LegacyClientData.Stack(old.key(), 0, old.count(), old.name(), ""));
                if (!mapped.m_41619_()) {
                    mapped.m_41698_("mfcl_legacy").m_128405_("metadata", old.metadata());
                }
                return mapped;
            }
            // A null item or a true result from either reflective check returns the first mapping
            // unchanged.
            return mapped;
        }
        return mapped;
    }

    /**
     * Converts each grid slot in index order, adding null for each slot where m_41619_ is true, so
     * list positions line up with the width and height passed alongside it.
     */
    private static List<LegacyClientData.Stack> input(CraftingContainer grid) throws Exception {
        ArrayList<LegacyClientData.Stack> result = new ArrayList<>();
        // Called only so a missing bridge throws before any slot is converted.
        bridge();
        for (int slot = 0; slot < grid.m_6643_(); slot++) {
            ItemStack stack = grid.m_8020_(slot);
            if (stack.m_41619_()) {
                result.add(null);
                continue;
            }
            result.add(legacy(stack));
        }
        return result;
    }

    /**
     * Reverse of recipeStack, tried in order: a render snapshot from the bridge, then a stack
     * carrying the mfcl_legacy metadata tag, then a generic conversion.
     */
    private static LegacyClientData.Stack legacy(ItemStack stack) throws Exception {
        LegacyClientData.Stack old = bridge().renderSnapshot(stack);
        if (old != null) {
            return old;
        }
        CompoundTag stored = stack.m_41737_("mfcl_legacy");
        // The marker is removed from a copy before conversion so it does not reach the converted
        // tag; the stored metadata then replaces the converted one, and the live stack's count is
        // kept.
        if (stored != null && stored.m_128441_("metadata")) {
            ItemStack base = stack.m_41777_();
            base.m_41749_("mfcl_legacy");
            LegacyClientData.Stack original = bridge().gameplayStack(base);
            return new LegacyClientData.Stack(original.key(), stored.m_128451_("metadata"),
                    stack.m_41613_(), original.name(), original.tag());
        }
        // The generic path converts a copy with its tag set to null; for items where m_41465_ is
        // true, the stack's m_41773_ value is set back on the copy with m_41721_ after clearing.
        ItemStack clean = stack.m_41777_();
        clean.m_41751_(null);
        if (stack.m_41720_().m_41465_()) {
            clean.m_41721_(stack.m_41773_());
        }
        return bridge().gameplayStack(clean);
    }

    /**
     * Delegates with the grid's m_39347_ and m_39346_ values, the converted slots and a world
     * bound from level. Because input runs inside the try, an UnsupportedOperationException from
     * conversion or matching means no match, while any other failure becomes IllegalStateException
     * naming the hash.
     */
    private static boolean matches(String hash, CraftingContainer grid, Level level) {
        try {
            return bridge().crafting().matches(
                    hash,
                    grid.m_39347_(),
                    grid.m_39346_(),
                    input(grid),
                    bridge().services().worlds().bound(level));
        } catch (UnsupportedOperationException unsupported) {
            return false;
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot match original ordinary recipe " + hash, failure);
        }
    }

    /**
     * Same delegation as matches but without a world; a null result becomes ItemStack.f_41583_,
     * and every exception, unsupported ones included, becomes IllegalStateException.
     */
    private static ItemStack assemble(String hash, CraftingContainer grid) {
        try {
            LegacyClientData.Stack result = bridge().crafting().assemble(
                    hash,
                    grid.m_39347_(),
                    grid.m_39346_(),
                    input(grid));
            return result == null ? ItemStack.f_41583_ : bridge().gameplayStack(result);
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot assemble original ordinary recipe " + hash, failure);
        }
    }

    /**
     * Starts with ItemStack.f_41583_ in every slot and replaces only slots whose original
     * remainder is non-null, so result index i always corresponds to grid slot i. Null
     * placeholders from input are passed to remainder as they are.
     */
    private static NonNullList<ItemStack> remaining(CraftingContainer grid) {
        NonNullList<ItemStack> result = NonNullList.m_122780_(grid.m_6643_(), ItemStack.f_41583_);
        try {
            List<LegacyClientData.Stack> input = input(grid);
            for (int index = 0; index < input.size(); index++) {
                LegacyClientData.Stack old = bridge().crafting().remainder(input.get(index));
                if (old != null) {
                    result.set(index, bridge().gameplayStack(old));
                }
            }
            return result;
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot evaluate original crafting container items", failure);
        }
    }

    /**
     * Lets m_6178_ recover the hash from any of the three recipe classes with one cast.
     */
    private interface Original {
        String original();
    }

    /**
     * The pattern, ingredients and result given to the superclass are not used by the overridden
     * m_5818_ and m_5874_, which go to the original logic by hash.
     */
    private static final class Shaped extends ShapedRecipe implements Original {
        private final String hash;

        Shaped(ResourceLocation id, String hash, int width, int height,
                NonNullList<Ingredient> input, ItemStack result) {
            super(id, "mfcl_legacy", CraftingBookCategory.MISC, width, height, input, result);
            this.hash = hash;
        }

        @Override
        public String original() {
            return hash;
        }

        @Override
        public RecipeSerializer<?> m_7707_() {
            return SERIALIZER;
        }

        @Override
        public boolean m_5818_(CraftingContainer grid, Level level) {
            return matches(hash, grid, level);
        }

        @Override
        public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) {
            return assemble(hash, grid);
        }

        /**
         * m_7457_ forwards here, so both names return the leftovers from remaining.
         */
        public NonNullList<ItemStack> getRemainingItems(CraftingContainer grid) {
            return remaining(grid);
        }

        @Override
        public NonNullList<ItemStack> m_7457_(CraftingContainer grid) {
            return getRemainingItems(grid);
        }
    }

    /**
     * Same delegation as Shaped for definitions that are not shaped; this superclass takes result
     * before the ingredient list.
     */
    private static final class Shapeless extends ShapelessRecipe implements Original {
        private final String hash;

        Shapeless(ResourceLocation id, String hash, NonNullList<Ingredient> input, ItemStack result) {
            super(id, "mfcl_legacy", CraftingBookCategory.MISC, result, input);
            this.hash = hash;
        }

        @Override
        public String original() {
            return hash;
        }

        @Override
        public RecipeSerializer<?> m_7707_() {
            return SERIALIZER;
        }

        @Override
        public boolean m_5818_(CraftingContainer grid, Level level) {
            return matches(hash, grid, level);
        }

        @Override
        public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) {
            return assemble(hash, grid);
        }

        public NonNullList<ItemStack> getRemainingItems(CraftingContainer grid) {
            return remaining(grid);
        }

        @Override
        public NonNullList<ItemStack> m_7457_(CraftingContainer grid) {
            return getRemainingItems(grid);
        }
    }

    /**
     * Built for dynamic definitions, where create supplies no ingredients or result; only the hash
     * is kept and every query goes to the original logic.
     */
    private static final class Dynamic extends CustomRecipe implements Original {
        private final String hash;

        Dynamic(ResourceLocation id, String hash) {
            super(id, CraftingBookCategory.MISC);
            this.hash = hash;
        }

        @Override
        public String original() {
            return hash;
        }

        @Override
        public RecipeSerializer<?> m_7707_() {
            return SERIALIZER;
        }

        /**
         * m_5818_ and m_5874_ forward to these, which name the outer class because the unqualified
         * calls would resolve to these instance methods.
         */
        public boolean matches(CraftingContainer grid, Level level) {
            return LegacyCraftingRecipes.matches(hash, grid, level);
        }

        public ItemStack assemble(CraftingContainer grid, RegistryAccess access) {
            return LegacyCraftingRecipes.assemble(hash, grid);
        }

        /**
         * Accepts any grid with at least two slots: a 1x1 grid (1 slot) is rejected, a 2x1 grid (2
         * slots) is accepted.
         */
        @Override
        public boolean m_8004_(int width, int height) {
            return width * height >= 2;
        }

        public NonNullList<ItemStack> getRemainingItems(CraftingContainer grid) {
            return remaining(grid);
        }

        @Override
        public NonNullList<ItemStack> m_7457_(CraftingContainer grid) {
            return getRemainingItems(grid);
        }

        @Override
        public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) {
            return assemble(grid, access);
        }

        @Override
        public boolean m_5818_(CraftingContainer grid, Level level) {
            return matches(grid, level);
        }
    }

    /**
     * JSON reads the hash from the original field; the network form writes and reads it as a
     * string with the limit 64, so the receiving side rebuilds the recipe through create from its
     * own bridge instead of receiving ingredients.
     */
    private static final class Serializer implements RecipeSerializer<CraftingRecipe> {
        @Override
        public CraftingRecipe m_6729_(ResourceLocation id, JsonObject json) {
            return create(id, json.get("original").getAsString());
        }

        @Override
        public CraftingRecipe m_8005_(ResourceLocation id, FriendlyByteBuf data) {
            return create(id, data.m_130136_(64));
        }

        @Override
        public void m_6178_(FriendlyByteBuf data, CraftingRecipe recipe) {
            // The cast needs every recipe passed here to implement Original, which Shaped,
            // Shapeless and Dynamic do.
            data.m_130072_(((Original) recipe).original(), 64);
        }
    }

    /**
     * One accepted host stack; wildcard makes test skip the metadata comparison, and strictNbt
     * adds a tagsEqual check on the original forms.
     */
    record Option(ItemStack stack, boolean wildcard, boolean strictNbt) {
    }

    /**
     * Holds an unmodifiable copy of the options; isSimple returns false and getSerializer returns
     * the legacy_stack serializer that install registers.
     */
    static final class StackIngredient extends AbstractIngredient {
        private final List<Option> options;

        StackIngredient(List<Option> options) {
            this.options = List.copyOf(options);
        }

        @Override
        public boolean isSimple() {
            return false;
        }

        @Override
        public IIngredientSerializer<StackIngredient> getSerializer() {
            return SERIALIZER;
        }

        @Override
        public ItemStack[] m_43908_() {
            return options.stream().map(o -> o.stack().m_41777_()).toArray(ItemStack[]::new);
        }

        @Override
        public boolean m_43947_() {
            return options.isEmpty();
        }

        /**
         * A stack matches when any option passes m_41656_, then either is a wildcard or has equal
         * ModernContentBridge.metadata, then, for strict options only, tagsEqual on both stacks
         * converted through legacy. An exception during that conversion returns false at once
         * without trying the remaining options.
         */
        @Override
        public boolean test(ItemStack stack) {
            if (stack == null || stack.m_41619_()) {
                return false;
            }
            for (Option option : options) {
                if (ItemStack.m_41656_(stack, option.stack())
                        && (option.wildcard()
                        || ModernContentBridge.metadata(stack) == ModernContentBridge.metadata(option.stack()))) {
                    try {
                        if (!option.strictNbt() || bridge().services().items().tagsEqual(
                                legacy(stack), legacy(option.stack()))) {
                            return true;
                        }
                    } catch (Exception unsupported) {
                        return false;
                    }
                }
            }
            return false;
        }

        /**
         * Writes type mfcl:legacy_stack and an options array holding each item's registry id, both
         * flags and, when m_41782_ is true, the tag as text; parse(JsonObject) reads these fields
         * back through CraftingHelper.getItemStack with NBT reading enabled.
         */
        @Override
        public JsonElement m_43942_() {
            JsonObject json = new JsonObject();
            json.addProperty("type", "mfcl:legacy_stack");
            JsonArray values = new JsonArray();
            for (Option option : options) {
                JsonObject value = new JsonObject();
                value.addProperty("item",
                        BuiltInRegistries.f_257033_.m_7981_(option.stack().m_41720_()).toString());
                value.addProperty("wildcard", option.wildcard());
                value.addProperty("strict_nbt", option.strictNbt());
                if (option.stack().m_41782_()) {
                    value.addProperty("nbt", option.stack().m_41783_().toString());
                }
                values.add(value);
            }
            json.add("options", values);
            return json;
        }

        private static final IIngredientSerializer<StackIngredient> SERIALIZER =
                new IIngredientSerializer<>() {
                    @Override
                    public StackIngredient parse(FriendlyByteBuf data) {
                        // The network count must lie between 1 and 4096, checked before any option
                        // is read. Each entry is a stack followed by the wildcard and strictNbt
                        // flags, the order write uses.
                        int size = data.m_130242_();
                        if (size < 1 || size > 4096) {
                            throw new IllegalArgumentException("Invalid old ingredient alternatives");
                        }
                        ArrayList<Option> values = new ArrayList<>();
                        for (int index = 0; index < size; index++) {
                            values.add(new Option(data.m_130267_(), data.readBoolean(), data.readBoolean()));
                        }
                        return new StackIngredient(values);
                    }

                    @Override
                    public StackIngredient parse(JsonObject json) {
                        // Missing wildcard or strict_nbt fields default to false; unlike the
                        // network path, an empty options array is accepted and yields an
                        // ingredient whose m_43947_ returns true.
                        ArrayList<Option> values = new ArrayList<>();
                        for (JsonElement value : json.getAsJsonArray("options")) {
                            JsonObject option = value.getAsJsonObject();
                            values.add(new Option(
                                    CraftingHelper.getItemStack(option, true),
                                    option.has("wildcard") && option.get("wildcard").getAsBoolean(),
                                    option.has("strict_nbt") && option.get("strict_nbt").getAsBoolean()));
                        }
                        return new StackIngredient(values);
                    }

                    @Override
                    public void write(FriendlyByteBuf data, StackIngredient ingredient) {
                        // Order must mirror parse(FriendlyByteBuf): the count, then for each
                        // option its stack, wildcard and strictNbt.
                        data.m_130130_(ingredient.options.size());
                        for (Option option : ingredient.options) {
                            data.m_130055_(option.stack());
                            data.writeBoolean(option.wildcard());
                            data.writeBoolean(option.strictNbt());
                        }
                    }
                };
    }
}
