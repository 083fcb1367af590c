/*
 * Reads the legacy crafting manager's recipe list and the furnace table once, inside the legacy
 * context, and files each recipe under a hex hash built from its describing parts. Recipes of the
 * four recognised classes become Definitions with per-slot alternatives. Any other recipe gets an
 * input-less dynamic Definition, hashed from its class name and its running count within that
 * class. The original recipe objects are kept under the same hashes, so matches, assemble and
 * remainder can rebuild legacy stacks and a crafting grid and then ask the original objects
 * through reflection.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The legacy crafting and smelting recipes, each under a stable hash, and the original logic that
 * matches, assembles and leaves remainders for them.
 */
public final class LegacyCrafting {
    /**
     * inputs holds the alternatives of each slot (shaped: width times height slots, an empty list
     * for an empty slot). A dynamic recipe has no inputs: only its original logic can match it.
     */
    public record Definition(String hash, LegacyClientData.Stack output, boolean shaped, int width, int height,
                             List<List<LegacyClientData.Stack>> inputs, boolean strictNbt, boolean dynamic) {}

    /**
     * The constructor fills inputs with the single furnace input of each table entry.
     */
    public record Smelting(String hash, List<LegacyClientData.Stack> inputs, LegacyClientData.Stack output,
                           float experience) {}

    private final LegacyServices services;
    /**
     * Definitions in the order the crafting manager lists them; when two recipes share a hash, the
     * first one wins.
     */
    private final Map<String, Definition> definitions = new LinkedHashMap<>();
    /**
     * Original recipe objects under the same hashes; one is added only when its definition was
     * new, so both maps always hold the same keys.
     */
    private final Map<String, Object> recipes = new LinkedHashMap<>();
    /**
     * Smelting entries keyed by the hash of their input and output; the first entry for a hash is
     * kept.
     */
    private final Map<String, Smelting> smelting = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public LegacyCrafting(LegacyServices services) throws Exception {
        this.services = services;
        LegacyClientData items = services.items();
        // All reflection on legacy classes runs inside inLegacy, and the returned null only
        // satisfies the callable's result.
        items.inLegacy(() -> {
            ClassLoader loader = services.loader();
            Class<?> manager = loader.loadClass("net.minecraft.item.crafting.CraftingManager");
            Class<?> recipeType = loader.loadClass("net.minecraft.item.crafting.IRecipe");
            // Gets the crafting manager through its static accessor, then takes that instance's
            // list of recipe objects.
            List<Object> list = (List<Object>) manager.getMethod("func_77592_b").invoke(manager.getMethod("func_77594_a").invoke(null));
            // Counts unrecognised recipes per class, so recipes of the same class get different
            // hashes: the third one of a class X hashes the parts ("dynamic", X, 3).
            Map<String, Integer> dynamicCount = new LinkedHashMap<>();
            for (Object recipe : list) {
                Object output = recipeType.getMethod("func_77571_b").invoke(recipe);
                // A recipe with no output makes describe return null, so it becomes dynamic as
                // well, with a null output.
                Definition definition = describe(recipe, output == null ? null : items.snapshot(output));
                if (definition == null) {
                    String type = recipe.getClass().getName();
                    // merge returns the updated count, so the first recipe of a class gets index
                    // 1.
                    int index = dynamicCount.merge(type, 1, Integer::sum);
                    definition = new Definition(hash("dynamic", type, index), output == null ? null : items.snapshot(output),
                            false, 0, 0, List.of(), false, true);
                }
                // A later recipe with an identical hash is dropped from both maps, and its
                // original object is never reachable by hash.
                if (definitions.putIfAbsent(definition.hash(), definition) == null) recipes.put(definition.hash(), recipe);
            }
            Class<?> furnace = loader.loadClass("net.minecraft.item.crafting.FurnaceRecipes");
            Object table = furnace.getMethod("func_77602_a").invoke(null);
            Class<?> stackType = loader.loadClass("net.minecraft.item.ItemStack");
            // The table maps each furnace input stack to its output stack; experience is looked up
            // from the output stack.
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) furnace.getMethod("func_77599_b").invoke(table)).entrySet()) {
                // Entries missing either side are skipped.
                if (entry.getKey() == null || entry.getValue() == null) continue;
                LegacyClientData.Stack input = items.snapshot(entry.getKey());
                LegacyClientData.Stack output = items.snapshot(entry.getValue());
                float experience = (Float) furnace.getMethod("func_151398_b", stackType).invoke(table, entry.getValue());
                // Identical input and output snapshots give the same hash, so only the first such
                // entry survives.
                String hash = hash("smelting", input, output);
                smelting.putIfAbsent(hash, new Smelting(hash, List.of(input), output, experience));
            }
            return null;
        });
    }

    /** The four ordinary recipe types; null for any other, which stays dynamic. */
    @SuppressWarnings("unchecked")
    private Definition describe(Object recipe, LegacyClientData.Stack output) throws Exception {
        // With no output there is nothing to describe, and the caller then treats the recipe as
        // dynamic.
        if (output == null) return null;
        String type = recipe.getClass().getName();
        List<List<LegacyClientData.Stack>> inputs = new ArrayList<>();
        // Shapeless recipes keep width and height at 0.
        int width = 0, height = 0;
        boolean shaped;
        switch (type) {
            case "net.minecraft.item.crafting.ShapedRecipes" -> {
                shaped = true;
                width = field(recipe, "field_77576_b");
                height = field(recipe, "field_77577_c");
                // A shaped recipe yields one entry per grid slot in row order, width times height
                // in all, with an empty list for an empty slot.
                for (Object input : (Object[]) field(recipe, "field_77574_d")) inputs.add(alternatives(input));
            }
            case "net.minecraft.item.crafting.ShapelessRecipes" -> {
                shaped = false;
                for (Object input : (List<Object>) field(recipe, "field_77579_b")) inputs.add(alternatives(input));
            }
            case "net.minecraftforge.oredict.ShapedOreRecipe" -> {
                shaped = true;
                width = field(recipe, "width");
                height = field(recipe, "height");
                for (Object input : (Object[]) field(recipe, "input")) inputs.add(alternatives(input));
            }
            case "net.minecraftforge.oredict.ShapelessOreRecipe" -> {
                shaped = false;
                for (Object input : (List<Object>) field(recipe, "input")) inputs.add(alternatives(input));
            }
            // Any other recipe class is left to its own logic.
            default -> { return null; }
        }
        // Makes each slot list immutable; slot order is part of the hash, so the same items in
        // another order give a different recipe hash.
        List<List<LegacyClientData.Stack>> fixed = inputs.stream().map(List::copyOf).toList();
        // The hash covers the class name, the shape, every slot's alternatives and the output, all
        // taken as text.
        return new Definition(hash(type, shaped, width, height, fixed, output), output, shaped, width, height,
                fixed, false, false);
    }

    /** A stack is one alternative, a list (an ore name's stacks) several, null none. */
    private List<LegacyClientData.Stack> alternatives(Object input) throws Exception {
        // A null input leaves the list empty, which the Definition treats as an empty slot.
        List<LegacyClientData.Stack> result = new ArrayList<>();
        // A list input, such as an ore name's stacks, adds each of its stacks as an alternative.
        if (input instanceof List<?> list) for (Object stack : list) result.add(services.items().snapshot(stack));
        else if (input != null) result.add(services.items().snapshot(input));
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField sees only the fields a class declares itself, so the search climbs
        // superclasses until getSuperclass returns null.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                var field = type.getDeclaredField(name);
                // Makes a private field readable.
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException next) {
                // Declared further up.
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new NoSuchFieldException(name);
    }

    /** The first 12 bytes of the SHA-256 of the parts' text, in hex. */
    private static String hash(Object... parts) throws Exception {
        // The digest input is the text of List.of(parts), for example "[smelting, a, b]"; List.of
        // rejects null elements, so every part must be non-null.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(List.of(parts).toString().getBytes(StandardCharsets.UTF_8));
        // 12 bytes become 24 hex characters.
        return HexFormat.of().formatHex(digest, 0, 12);
    }

    public List<Definition> definitions() { return List.copyOf(definitions.values()); }

    public Definition definition(String hash) {
        Definition definition = definitions.get(hash);
        if (definition == null) throw new IllegalArgumentException("Unknown original crafting recipe " + hash);
        return definition;
    }

    public List<Smelting> smelting() { return List.copyOf(smelting.values()); }

    public Smelting smeltingDefinition(String hash) {
        Smelting definition = smelting.get(hash);
        if (definition == null) throw new IllegalArgumentException("Unknown original smelting recipe " + hash);
        return definition;
    }

    /** Fills a legacy crafting grid of width by height with the input stacks (null for empty). */
    private Object grid(int width, int height, List<LegacyClientData.Stack> input) throws Exception {
        // Builds a fresh legacy crafting grid for each call, owned by the container that
        // services.containers() provides.
        ClassLoader loader = services.loader();
        Class<?> gridType = loader.loadClass("net.minecraft.inventory.InventoryCrafting");
        Object grid = gridType.getConstructor(loader.loadClass("net.minecraft.inventory.Container"), int.class, int.class)
                .newInstance(services.containers().container(), width, height);
        var set = gridType.getMethod("func_70299_a", int.class, loader.loadClass("net.minecraft.item.ItemStack"));
        for (int slot = 0; slot < input.size(); slot++)
            if (input.get(slot) != null) set.invoke(grid, slot, services.items().materialize(input.get(slot)));
        return grid;
    }

    private Object recipe(String hash) {
        // Dynamic recipes are stored here too, so they can still be matched and assembled by hash.
        Object recipe = recipes.get(hash);
        if (recipe == null) throw new IllegalArgumentException("Unknown original crafting recipe " + hash);
        return recipe;
    }

    public boolean matches(String hash, int width, int height, List<LegacyClientData.Stack> input, Object world)
            throws Exception {
        // Resolves the hash before entering the legacy context, so an unknown hash fails before
        // any legacy work begins.
        Object recipe = recipe(hash);
        return services.items().inLegacy(() -> {
            ClassLoader loader = services.loader();
            // Asks the original recipe whether the filled grid matches, in the given legacy world.
            return (Boolean) loader.loadClass("net.minecraft.item.crafting.IRecipe").getMethod("func_77569_a",
                    loader.loadClass("net.minecraft.inventory.InventoryCrafting"), loader.loadClass("net.minecraft.world.World"))
                    .invoke(recipe, grid(width, height, input), world);
        });
    }

    /** The crafted stack, or null when the original gives none. */
    public LegacyClientData.Stack assemble(String hash, int width, int height, List<LegacyClientData.Stack> input)
            throws Exception {
        Object recipe = recipe(hash);
        return services.items().inLegacy(() -> {
            ClassLoader loader = services.loader();
            // Asks the original recipe to craft from the filled grid.
            Object result = loader.loadClass("net.minecraft.item.crafting.IRecipe").getMethod("func_77572_b",
                    loader.loadClass("net.minecraft.inventory.InventoryCrafting")).invoke(recipe, grid(width, height, input));
            return result == null ? null : services.items().snapshot(result);
        });
    }

    /** What a crafting slot keeps after the stack is used, such as an empty bucket; null for nothing. */
    public LegacyClientData.Stack remainder(LegacyClientData.Stack stack) throws Exception {
        // A null stack leaves nothing behind and never enters the legacy context.
        if (stack == null) return null;
        return services.items().inLegacy(() -> {
            ClassLoader loader = services.loader();
            Class<?> itemType = loader.loadClass("net.minecraft.item.Item");
            Class<?> stackType = loader.loadClass("net.minecraft.item.ItemStack");
            Object legacy = services.items().materialize(stack);
            Object item = stackType.getMethod("func_77973_b").invoke(legacy);
            // An item without a container item leaves the slot empty.
            if (!(Boolean) itemType.getMethod("hasContainerItem", stackType).invoke(item, legacy)) return null;
            Object container = itemType.getMethod("getContainerItem", stackType).invoke(item, legacy);
            return container == null ? null : services.items().snapshot(container);
        });
    }
}
