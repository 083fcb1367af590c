package github.com.gengyoubo.mfcl.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pairs legacy enchantment ids with host enchantment names: the vanilla ids, then the enchantments
 * that compat adapters register under a host key.
 */
public final class LegacyEnchantments {
    /** Legacy vanilla enchantment ids and the host enchantment each one became. */
    public static final Map<Integer, String> VANILLA = Map.ofEntries(
            Map.entry(0, "minecraft:protection"), Map.entry(1, "minecraft:fire_protection"),
            Map.entry(2, "minecraft:feather_falling"), Map.entry(3, "minecraft:blast_protection"),
            Map.entry(4, "minecraft:projectile_protection"), Map.entry(5, "minecraft:respiration"),
            Map.entry(6, "minecraft:aqua_affinity"), Map.entry(7, "minecraft:thorns"),
            Map.entry(16, "minecraft:sharpness"), Map.entry(17, "minecraft:smite"),
            Map.entry(18, "minecraft:bane_of_arthropods"), Map.entry(19, "minecraft:knockback"),
            Map.entry(20, "minecraft:fire_aspect"), Map.entry(21, "minecraft:looting"),
            Map.entry(32, "minecraft:efficiency"), Map.entry(33, "minecraft:silk_touch"),
            Map.entry(34, "minecraft:unbreaking"), Map.entry(35, "minecraft:fortune"),
            Map.entry(48, "minecraft:power"), Map.entry(49, "minecraft:punch"),
            Map.entry(50, "minecraft:flame"), Map.entry(51, "minecraft:infinity"),
            Map.entry(61, "minecraft:luck_of_the_sea"), Map.entry(62, "minecraft:lure"));

    /**
     * A registered legacy enchantment. minCosts and maxCosts hold the enchantability for levels 0
     * to max.
     */
    public record Entry(String key, int id, String name, int weight, int min, int max,
                        List<Integer> minCosts, List<Integer> maxCosts, boolean books, Object original) {}

    private final LegacyServices services;
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public LegacyEnchantments(LegacyServices services) { this.services = services; }

    private Class<?> type() throws ClassNotFoundException {
        return services.loader().loadClass("net.minecraft.enchantment.Enchantment");
    }

    /** Registers a legacy enchantment, given as the object or its id, under a host key. */
    public synchronized void register(String key, Object enchantment) throws Exception {
        Entry entry = services.items().inLegacy(() -> {
            Class<?> type = type();
            Object original = enchantment instanceof Number id
                    ? ((Object[]) type.getField("field_77331_b").get(null))[id.intValue()] : enchantment;
            if (!type.isInstance(original)) throw new IllegalArgumentException("Not an original enchantment: " + key);
            int max = (Integer) type.getMethod("func_77325_b").invoke(original);
            List<Integer> minCosts = new ArrayList<>();
            List<Integer> maxCosts = new ArrayList<>();
            for (int level = 0; level <= max; level++) {
                minCosts.add((Integer) type.getMethod("func_77321_a", int.class).invoke(original, level));
                maxCosts.add((Integer) type.getMethod("func_77317_b", int.class).invoke(original, level));
            }
            return new Entry(key, type.getField("field_77352_x").getInt(original),
                    (String) type.getMethod("func_77320_a").invoke(original),
                    (Integer) type.getMethod("func_77324_c").invoke(original),
                    (Integer) type.getMethod("func_77319_d").invoke(original), max,
                    List.copyOf(minCosts), List.copyOf(maxCosts),
                    (Boolean) type.getMethod("isAllowedOnBooks").invoke(original), original);
        });
        entries.put(key, entry);
    }

    public synchronized List<Entry> entries() { return List.copyOf(entries.values()); }

    /** The host name of a legacy id, or null when the host has no such enchantment. */
    public synchronized String name(int id) {
        String vanilla = VANILLA.get(id);
        if (vanilla != null) return vanilla;
        for (Entry entry : entries.values()) if (entry.id() == id) return entry.key();
        return null;
    }

    /** The legacy id of a host name, or null when the legacy game has none. */
    public synchronized Integer id(String name) {
        for (Map.Entry<Integer, String> vanilla : VANILLA.entrySet()) if (vanilla.getValue().equals(name)) return vanilla.getKey();
        Entry entry = entries.get(name);
        return entry == null ? null : entry.id();
    }

    /** Whether the legacy enchantment with id other may share a stack with entry; unknown ids may. */
    public boolean compatible(Entry entry, Integer other) throws Exception {
        if (other == null) return true;
        return services.items().inLegacy(() -> {
            Class<?> type = type();
            Object enchantment = ((Object[]) type.getField("field_77331_b").get(null))[other];
            return enchantment == null || (Boolean) type.getMethod("func_77326_a", type).invoke(entry.original(), enchantment);
        });
    }

    /** Whether entry applies to the stack, at the enchanting table (table) or by any means. */
    public boolean applies(Entry entry, LegacyClientData.Stack stack, boolean table) throws Exception {
        return services.items().inLegacy(() -> {
            Class<?> stackType = services.loader().loadClass("net.minecraft.item.ItemStack");
            return (Boolean) type().getMethod(table ? "canApplyAtEnchantingTable" : "func_92089_a", stackType)
                    .invoke(entry.original(), services.items().materialize(stack));
        });
    }
}
