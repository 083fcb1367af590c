/*
 * Manages legacy items that a provider splits into several modern items, one per named variant.
 * plan finds providers once and asks every provider about an item. It accepts at most one answer,
 * and that answer must have unique variant names that match VARIANT. register stores the items
 * created for each variant, along with a reverse item-to-variant map. select asks the split's rule
 * which variant a legacy key, metadata and SNBT belong to, and caches each answer, null included,
 * in a bounded least-recently-used map. migrate moves an existing stack onto another item by
 * rewriting the id in its serialized form. The stack and declaration views handed to providers
 * convert NBT and build catalogs only on first use.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.api.LegacyItemProviders;
import github.com.gengyoubo.mfcl.api.LegacyStack;
import github.com.gengyoubo.mfcl.api.MfclApi;
import github.com.gengyoubo.mfcl.api.spi.LegacyItemProvider;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyContent;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Owns item-provider splits, their registered items, and legacy metadata mapping.
 */
final class LegacyItemSplits {
    /**
     * Allows lowercase letters, digits, underscore, dot and hyphen, with at least one character;
     * the name becomes a path segment in id.
     */
    private static final Pattern VARIANT = Pattern.compile("[a-z0-9_.-]+");

    private final LegacyServices services;
    /**
     * Keyed by legacy item key; holds each registered split's rule and its variant-to-item map.
     */
    private final Map<String, Split> splits = new HashMap<>();
    /**
     * Looks up items by reference identity rather than equals.
     */
    private final Map<Item, String> variants = new IdentityHashMap<>();
    /**
     * Access-ordered, so reads refresh an entry. Once a put pushes the size to 4097,
     * removeEldestEntry drops the least recently used selection. The synchronized wrapper guards
     * concurrent select calls. Values may be null, meaning the rule chose no variant.
     */
    private final Map<Selection, String> selected = Collections.synchronizedMap(new LinkedHashMap<Selection, String>(256, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Selection, String> eldest) {
            return size() > 4096;
        }
    });
    /**
     * Filled on the first plan call and reused afterwards, including when it is empty.
     */
    private List<LegacyItemProvider> providers;

    /**
     * Creates one legacy item-split owner.
     */
    LegacyItemSplits(LegacyServices services) {
        this.services = services;
    }

    /**
     * Consults built-in and external providers for this item.
     */
    LegacyItemProvider.ItemSplit plan(LegacyContent.Item entry) {
        if (providers == null) {
            // This local map shadows the selected field. Because it is keyed by provider class
            // name, a built-in provider from LegacyItemProviders keeps its place over a
            // ServiceLoader instance of the same class, since putIfAbsent does not replace it.
            LinkedHashMap<String, LegacyItemProvider> selected = new LinkedHashMap<>();
            for (LegacyItemProvider provider : LegacyItemProviders.providers()) {
                selected.put(provider.getClass().getName(), provider);
            }
            for (LegacyItemProvider provider : ServiceLoader.load(
                    LegacyItemProvider.class,
                    MfclApi.class.getClassLoader())) {
                selected.putIfAbsent(provider.getClass().getName(), provider);
            }
            providers = List.copyOf(selected.values());
        }
        // With no providers at all, no item is split, and the declaration is never built.
        if (providers.isEmpty()) {
            return null;
        }
        LegacyItemProvider.ItemDeclaration declaration = declaration(entry);
        LegacyItemProvider.ItemSplit found = null;
        // Every provider is asked even after a match, so that a second claim on the same key is
        // detected.
        for (LegacyItemProvider provider : providers) {
            LegacyItemProvider.ItemSplit plan = provider.split(entry.key(), declaration);
            if (plan == null) {
                continue;
            }
            // For example, two providers both returning non-null for one key throw here instead of
            // one silently winning.
            if (found != null) {
                throw new IllegalStateException("Duplicate host item split: " + entry.key());
            }
            List<String> names = plan.variants();
            if (names == null || names.isEmpty()) {
                throw new IllegalStateException("Host item split declares no variants: " + entry.key());
            }
            // For example, ["red", "red"] gives a set of size 1 against a list of size 2 and is
            // rejected.
            if (new HashSet<>(names).size() != names.size()) {
                throw new IllegalStateException("Duplicate host item split variant: " + entry.key());
            }
            for (String name : names) {
                // Names such as "Red", "a/b" or an empty string fail the pattern.
                if (name == null || !VARIANT.matcher(name).matches()) {
                    throw new IllegalStateException(
                            "Invalid host item split variant " + name + ": " + entry.key());
                }
            }
            found = plan;
        }
        return found;
    }

    /**
     * Returns the id of one split variant.
     */
    static ResourceLocation id(String key, String variant) {
        // The variant is appended as a sub-path of the key's id; for example, a key whose id is
        // ns:path with variant red gives ns:path/red.
        ResourceLocation base = ModernContentBridge.id(key);
        return ResourceLocation.fromNamespaceAndPath(
                base.m_135827_(),
                base.m_135815_() + "/" + variant);
    }

    /**
     * Records the items registered for one split.
     */
    void register(String key, LegacyItemProvider.ItemSplit plan, Map<String, Item> items) {
        // The items are copied, so later changes to the caller's map do not reach the split;
        // Map.copyOf also rejects null variants or items.
        splits.put(key, new Split(plan, Map.copyOf(items)));
        items.forEach((variant, item) -> variants.put(item, variant));
    }

    /**
     * Reports whether any split is registered.
     */
    boolean any() {
        return !splits.isEmpty();
    }

    /**
     * Reports whether this item key has a registered split.
     */
    boolean split(String key) {
        return splits.containsKey(key);
    }

    /**
     * Returns the variant name of a split item.
     */
    String variant(Item item) {
        return variants.get(item);
    }

    /**
     * Returns the items registered for one split key.
     */
    Collection<Item> items(String key) {
        Split split = splits.get(key);
        // An unknown key gives an empty list, never null.
        return split == null ? List.of() : split.items().values();
    }

    /**
     * Selects and caches the split item for one legacy stack.
     */
    Item select(String key, int metadata, String snbt) {
        Split split = splits.get(key);
        if (split == null) {
            return null;
        }
        // A null SNBT is treated as "", so both forms share one cache entry, and the provider sees
        // "".
        String tag = snbt == null ? "" : snbt;
        Selection selection = new Selection(key, metadata, tag);
        String variant = selected.get(selection);
        // The containsKey check tells a cached null answer apart from an absent entry; without it,
        // a rule that selects nothing would be re-run on every call.
        if (variant == null && !selected.containsKey(selection)) {
            // The rule receives a lazily converting stack view, so NBT is converted only if the
            // rule asks for hostTag.
            variant = split.rule().select(stack(key, metadata, tag));
            // A non-null answer must name a registered variant; for example, a rule returning
            // "blue" when only "red" was registered throws.
            if (variant != null && !split.items().containsKey(variant)) {
                throw new IllegalStateException(
                        "Host item split selected an undeclared variant " + variant + ": " + key);
            }
            selected.put(selection, variant);
        }
        // A null variant yields null, so the caller gets no split item for this stack.
        return variant == null ? null : split.items().get(variant);
    }

    /**
     * Re-creates a stack as the target item, keeping its saved data.
     */
    ItemStack migrate(ItemStack stack, Item target) {
        // Returns the same instance for an empty stack, a null target, or a stack already on the
        // target.
        if (stack.m_41619_() || target == null || stack.m_41720_() == target) {
            return stack;
        }
        ResourceKey<Item> key = BuiltInRegistries.f_257033_.m_7854_(target).orElse(null);
        // The target must be registered, and its id must resolve back to that same item; otherwise
        // the stack is left unchanged.
        if (key == null || BuiltInRegistries.f_257033_.m_6612_(key.m_135782_()).orElse(null) != target) {
            return stack;
        }
        // Only the id entry of the serialized stack is replaced, so the other saved entries carry
        // over when m_41712_ rebuilds the stack.
        CompoundTag saved = stack.serializeNBT();
        saved.m_128359_("id", key.m_135782_().toString());
        return ItemStack.m_41712_(saved);
    }

    /**
     * Returns every registered split item by its id.
     */
    Map<ResourceLocation, Item> registeredVariants() {
        // Order follows the HashMap iteration of splits, so the result is not sorted by id.
        LinkedHashMap<ResourceLocation, Item> result = new LinkedHashMap<>();
        splits.forEach((key, split) -> split.items().forEach((variant, item) ->
                result.put(id(key, variant), item)));
        return result;
    }

    /**
     * Builds a provider-facing view of one legacy stack; its NBT is converted on first use.
     */
    private LegacyItemProvider.Stack stack(String key, int metadata, String snbt) {
        // Each select miss gets a fresh view, and the converted tag is cached only within that
        // view.
        return new LegacyItemProvider.Stack() {
            private CompoundTag tag;
            private boolean converted;

            @Override
            public int metadata() {
                return metadata;
            }

            @Override
            public String snbt() {
                return snbt;
            }

            @Override
            public Object hostTag() {
                // converted is set even when no bytes come back, so a missing tag is not requested
                // again. If conversion throws, the flag stays false and a later call retries.
                if (!converted) {
                    try {
                        // Only the key, metadata and SNBT come from the selection; the count is
                        // fixed at 1 and the fourth field is empty.
                        byte[] bytes = services.items().tagBytes(new LegacyClientData.Stack(
                                key,
                                metadata,
                                1,
                                "",
                                snbt));
                        tag = bytes == null ? null : NbtIo.m_128939_(new ByteArrayInputStream(bytes));
                    } catch (Exception error) {
                        throw new IllegalStateException("Cannot read original NBT of " + key, error);
                    }
                    converted = true;
                }
                // Each call returns tag.m_6426_() rather than the cached tag itself.
                return tag == null ? null : tag.m_6426_();
            }
        };
    }

    /**
     * Builds one provider-facing declaration snapshot.
     */
    private LegacyItemProvider.ItemDeclaration declaration(LegacyContent.Item entry) {
        // Metadata is deduplicated and sorted; for example, variants with metadata 3, 0, 3 give
        // [0, 3].
        List<Integer> metadata = entry.variants().stream()
                .map(LegacyContent.Variant::metadata)
                .distinct()
                .sorted()
                .toList();
        return new LegacyItemProvider.ItemDeclaration() {
            private List<LegacyStack> catalog;

            @Override
            public List<Integer> metadata() {
                return metadata;
            }

            @Override
            public int maxDamage() {
                return entry.maxDamage();
            }

            @Override
            public List<LegacyStack> catalog() {
                // Built on the first call and reused afterwards; a failure leaves it null, so the
                // next call tries again.
                if (catalog == null) {
                    try {
                        // Stacks with negative metadata are dropped, and counts are clamped to 1
                        // through 127; for example, 0 becomes 1 and 200 becomes 127.
                        catalog = services.items().catalog(entry.key()).stream()
                                .filter(stack -> stack.metadata() >= 0)
                                .map(stack -> new LegacyStack(
                                        stack.key(),
                                        stack.metadata(),
                                        Math.max(1, Math.min(127, stack.count())),
                                        stack.tag()))
                                .toList();
                    } catch (Exception error) {
                        throw new IllegalStateException(
                                "Cannot list original stacks of " + entry.key(),
                                error);
                    }
                }
                return catalog;
            }
        };
    }

    /**
     * A split rule and its registered items.
     */
    private record Split(LegacyItemProvider.ItemSplit rule, Map<String, Item> items) {
    }

    /**
     * Cache key for split selections.
     */
    private record Selection(String key, int metadata, String snbt) {
    }
}
