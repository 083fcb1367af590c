/*
 * Builds a map from old-Forge ore dictionary names to snapshot stacks, and later turns those names
 * into forge tags on items whose variants the entries fully cover. The constructor reads every ore
 * name and its stacks through reflection inside the legacy context. It keeps only snapshots that
 * have an empty tag and a key outside the "minecraft:" namespace. `tag` then converts each kept
 * name with `forgeTag` and asks the services to tag qualifying items.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Builds a view of the old-Forge ore dictionary. Reflection runs inside the
 * legacy context and every entry is converted to owned stack snapshots.
 */
public final class LegacyOreDictionary {

    /**
     * Metadata value that `tag` treats as covering every subitem of an item.
     */
    private static final int WILDCARD = 32767;
    /**
     * Maps lowercase old prefixes to forge tag folders. The character after a prefix must be
     * uppercase, and no prefix continues with an uppercase letter, so at most one prefix can match
     * a name whatever the map's iteration order.
     */
    private static final Map<String, String> PREFIXES = Map.ofEntries(
            Map.entry("nugget", "nuggets"), Map.entry("ingot", "ingots"),
            Map.entry("ore", "ores"), Map.entry("dust", "dusts"),
            Map.entry("gem", "gems"), Map.entry("block", "storage_blocks"),
            Map.entry("plate", "plates"), Map.entry("gear", "gears"),
            Map.entry("rod", "rods"), Map.entry("stick", "rods"),
            Map.entry("wire", "wires"), Map.entry("raw", "raw_materials")
    );

    /**
     * Insertion order follows the order of `getOreNames`. Names with no kept stacks are never
     * stored.
     */
    private final Map<String, List<LegacyClientData.Stack>> entries = new LinkedHashMap<>();

    public LegacyOreDictionary(LegacyServices services) throws Exception {
        services.items().inLegacy(() -> {
            Class<?> dictionary = services.loader()
                    .loadClass("net.minecraftforge.oredict.OreDictionary");
            for (String name : (String[]) dictionary.getMethod("getOreNames")
                    .invoke(null)) {
                List<LegacyClientData.Stack> stacks = new ArrayList<>();
                for (Object stack : (List<?>) dictionary
                        .getMethod("getOres", String.class)
                        .invoke(null, name)) {
                    if (stack == null) continue;
                    LegacyClientData.Stack owned = services.items().snapshot(stack);
                    // A null snapshot is skipped, and so are tagged stacks and vanilla items.
                    if (owned != null && owned.tag().isEmpty()
                            && !owned.key().startsWith("minecraft:")) {
                        stacks.add(owned);
                    }
                }
                if (!stacks.isEmpty()) entries.put(name, List.copyOf(stacks));
            }
            return null;
        });
    }

    /** Converts an explicit conventional old-ore prefix to a forge tag. */
    public static String forgeTag(String oreName) {
        // Example: "blockRedAlloy" matches "block", the material "RedAlloy" becomes "red_alloy",
        // and the result is "forge:storage_blocks/red_alloy". A name equal to a bare prefix, or
        // one like "orange", fails the length or uppercase test.
        for (var prefix : PREFIXES.entrySet()) {
            String legacy = prefix.getKey();
            if (oreName.length() > legacy.length() && oreName.startsWith(legacy)
                    && Character.isUpperCase(oreName.charAt(legacy.length()))) {
                String material = oreName.substring(legacy.length())
                        .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                        .toLowerCase(Locale.ROOT);
                // Materials with characters outside a-z, 0-9 and underscore, such as
                // "ingotIron-Alloy", yield null.
                return material.matches("[a-z0-9_]+")
                        ? "forge:" + prefix.getValue() + "/" + material : null;
            }
        }
        return null;
    }

    /** Tags exactly the translated legacy subitems. Wildcard means every subitem. */
    public void tag(LegacyServices services, Map<String, Set<Integer>> variantsByItem) {
        for (var entry : entries.entrySet()) {
            String tag = forgeTag(entry.getKey());
            if (tag == null) continue;
            Map<String, Set<Integer>> stacksByItem = new HashMap<>();
            for (LegacyClientData.Stack stack : entry.getValue()) {
                stacksByItem.computeIfAbsent(stack.key(), ignored -> new HashSet<>())
                        .add(stack.metadata());
            }
            for (var item : stacksByItem.entrySet()) {
                Set<Integer> variants = variantsByItem.get(item.getKey());
                // Items without translated variants are never tagged.
                if (variants == null) continue;
                if (item.getValue().contains(WILDCARD)
                        || item.getValue().containsAll(variants)) {
                    services.tagItem(tag, item.getKey());
                }
            }
        }
    }
}
