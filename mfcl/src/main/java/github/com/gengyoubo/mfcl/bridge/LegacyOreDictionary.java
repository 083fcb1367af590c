/*
 * Reads the legacy Forge ore dictionary by reflection into a map from ore name to item stacks,
 * then turns those ore names into modern "forge:" tag names. The constructor fills the map inside
 * services.items().inLegacy and keeps only stacks with no tag data and a key outside the minecraft
 * namespace. subtypes groups the kept stacks by derived tag. tag registers an item under a tag
 * only when its listed metadata covers every known variant or includes the wildcard. Both methods
 * skip any ore name for which forgeTag returns null.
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

public final class LegacyOreDictionary {
    /**
     * A metadata value that tag treats as covering every variant of an item.
     */
    private static final int WILDCARD = 32767;
    /**
     * Maps each legacy ore-name prefix to the plural tag folder; "stick" and "rod" both map to
     * "rods".
     */
    private static final Map<String, String> PREFIXES = Map.ofEntries(
            Map.entry("nugget", "nuggets"), Map.entry("ingot", "ingots"), Map.entry("ore", "ores"),
            Map.entry("dust", "dusts"), Map.entry("gem", "gems"), Map.entry("block", "storage_blocks"),
            Map.entry("plate", "plates"), Map.entry("gear", "gears"), Map.entry("rod", "rods"),
            Map.entry("stick", "rods"), Map.entry("wire", "wires"), Map.entry("raw", "raw_materials"));
    /**
     * Keeps the order of getOreNames; each value list is immutable and non-empty.
     */
    private final Map<String, List<LegacyClientData.Stack>> entries = new LinkedHashMap<>();

    public LegacyOreDictionary(LegacyServices services) throws Exception {
        services.items().inLegacy(() -> {
            Class<?> oreDictionary = services.loader().loadClass("net.minecraftforge.oredict.OreDictionary");
            for (String name : (String[]) oreDictionary.getMethod("getOreNames").invoke(null)) {
                ArrayList<LegacyClientData.Stack> values = new ArrayList<>();
                for (Object handle : (List<?>) oreDictionary.getMethod("getOres", String.class).invoke(null, name)) {
                    if (handle == null) continue;
                    LegacyClientData.Stack stack = services.items().snapshot(handle);
                    if (stack != null && stack.tag().isEmpty() && !stack.key().startsWith("minecraft:"))
                        values.add(stack);
                }
                // Ore names with no kept stacks are left out entirely.
                if (!values.isEmpty()) entries.put(name, List.copyOf(values));
            }
            return null;
        });
    }

    public static String forgeTag(String oreName) {
        for (var entry : PREFIXES.entrySet()) {
            String prefix = entry.getKey();
            // For example, "ingotCopperAlloy" matches "ingot" because 'C' is uppercase, giving
            // "Copper_Alloy", then "copper_alloy", then "forge:ingots/copper_alloy"; "oreiron"
            // fails the uppercase check.
            if (oreName.length() > prefix.length() && oreName.startsWith(prefix)
                    && Character.isUpperCase(oreName.charAt(prefix.length()))) {
                String material = oreName.substring(prefix.length()).replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                        .toLowerCase(Locale.ROOT);
                // A material with other characters returns null at once, without trying the
                // remaining prefixes.
                return material.matches("[a-z0-9_]+") ? "forge:" + entry.getValue() + "/" + material : null;
            }
        }
        return null;
    }

    public Map<String, List<LegacyClientData.Stack>> subtypes() {
        LinkedHashMap<String, List<LegacyClientData.Stack>> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<LegacyClientData.Stack>> entry : entries.entrySet()) {
            String tag = forgeTag(entry.getKey());
            // Ore names that map to the same tag are merged into one list, and duplicate stacks
            // are kept.
            if (tag != null) result.computeIfAbsent(tag, ignored -> new ArrayList<>()).addAll(entry.getValue());
        }
        return result;
    }

    public void tag(LegacyServices services, Map<String, Set<Integer>> variants) {
        for (Map.Entry<String, List<LegacyClientData.Stack>> entry : entries.entrySet()) {
            String tag = forgeTag(entry.getKey());
            if (tag == null) continue;
            // Holds, for each item key, the metadata values listed under this ore name.
            HashMap<String, Set<Integer>> coverage = new HashMap<>();
            for (LegacyClientData.Stack stack : entry.getValue())
                coverage.computeIfAbsent(stack.key(), ignored -> new HashSet<>()).add(stack.metadata());
            for (Map.Entry<String, Set<Integer>> item : coverage.entrySet()) {
                Set<Integer> known = variants.get(item.getKey());
                // Items missing from variants are never tagged; with known {0,1} and listed {0},
                // the item is skipped.
                if (known != null && (item.getValue().contains(WILDCARD) || item.getValue().containsAll(known)))
                    services.tagItem(tag, item.getKey());
            }
        }
    }
}
