package github.com.gengyoubo.mfcl.api.spi;

import github.com.gengyoubo.mfcl.api.LegacyStack;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits a legacy item declaration into named variants and selects the variant
 * for a live stack.
 */
public interface LegacyItemProvider {
    /**
     * Chooses the split for a declaration.
     */
    ItemSplit split(String namespacedId, ItemDeclaration declaration);

    /**
     * Creates a split for declarations whose identity exists only in metadata.
     * Each metadata value becomes a variant named {@code meta_<value>}.
     */
    static ItemSplit byMetadata(ItemDeclaration declaration) {
        // Damageable items keep durability in metadata, so a metadata split would make each damage
        // value its own variant; such declarations are rejected.
        if (declaration.maxDamage() > 0) {
            throw new IllegalArgumentException("Damageable items keep durability in metadata");
        }
        // Insertion order keeps the variant names in the declaration's metadata order; a repeated
        // metadata value keeps its first position and a single name.
        Map<Integer, String> names = new LinkedHashMap<>();
        for (int metadata : declaration.metadata()) {
            names.put(metadata, "meta_" + metadata);
        }
        return byMetadata(names);
    }

    /**
     * Creates a split from a metadata-to-variant map; the map is copied.
     */
    static ItemSplit byMetadata(Map<Integer, String> variants) {
        // Map.copyOf throws on null keys or values. The LinkedHashMap copy keeps the caller's
        // iteration order for the variant list, which Map.copyOf does not promise.
        Map<Integer, String> split = Map.copyOf(variants);
        List<String> names = List.copyOf(new LinkedHashMap<>(variants).values());
        return new ItemSplit() {
            @Override
            public List<String> variants() {
                return names;
            }

            @Override
            public String select(Stack stack) {
                // Metadata with no entry in the map yields null, as the select contract allows.
                return split.get(stack.metadata());
            }
        };
    }

    interface ItemDeclaration {
        /** Metadata values retained by the registration. */
        List<Integer> metadata();

        /**
         * Maximum stack damage. Positive values are rejected by the metadata split.
         */
        int maxDamage();

        /** Stacks listed for the item. */
        List<LegacyStack> catalog();
    }

    interface ItemSplit {
        /** Ordered variant names. */
        List<String> variants();

        /** Selects a listed variant, or null when the stack matches none. */
        String select(Stack stack);
    }

    /**
     * View of the stack fields used to select a variant.
     */
    interface Stack {
        int metadata();

        String snbt();

        Object hostTag();
    }
}
