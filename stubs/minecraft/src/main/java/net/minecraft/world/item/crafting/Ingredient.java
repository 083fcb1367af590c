// Stand-in for Minecraft's Ingredient: a test of stacks, with the stacks it shows.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient f_43901_ = new Ingredient(List.of());

    private final List<ItemStack> items;

    protected Ingredient(List<ItemStack> items) { this.items = items; }

    /**
     * Each call gives fresh copies; Minecraft hands back its one cached array of stacks.
     */
    public ItemStack[] m_43908_() { return items.stream().map(ItemStack::m_41777_).toArray(ItemStack[]::new); }

    public boolean m_43947_() { return items.isEmpty(); }

    @Override public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (items.isEmpty()) return stack.m_41619_();
        for (ItemStack item : items) if (item.m_150930_(stack.m_41720_())) return true;
        return false;
    }

    public JsonElement m_43942_() {
        JsonArray array = new JsonArray();
        for (ItemStack item : items) {
            JsonObject value = new JsonObject();
            value.addProperty("item", String.valueOf(BuiltInRegistries.f_257033_.m_7981_(item.m_41720_())));
            array.add(value);
        }
        return array.size() == 1 ? array.get(0) : array;
    }

    /** Forge: whether matching ignores tags, so matching can go by item alone. */
    public boolean isSimple() { return true; }
}
