/*
 * Places legacy creative tab contents into the modern creative menu. Builtin tabs whose label is
 * in VANILLA feed existing tabs through buildVanillaContents. Other builtin tabs with contents
 * feed one unclassified tab, and non-builtin tabs become new tabs that register chains after the
 * f_256731_ tab. Spawn eggs from builtin tabs are routed to f_256731_ on every path. register must
 * run before target is asked about a non-builtin tab, because customTabs is filled only there.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyCreativeTabs;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackLinkedSet;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Maps preserved 1.7.10 creative tabs onto vanilla tabs or dynamically registered tabs.
 */
public final class CreativeTabBridge {
    private final ModernContentBridge content;
    /**
     * Registered custom tabs, keyed by legacy tab key and kept in registration order.
     */
    private final Map<String, CreativeModeTab> customTabs = new LinkedHashMap<>();
    /**
     * Caches spawn-egg classification per Item identity, so every stack of one Item shares the
     * first result.
     */
    private final Map<Item, Boolean> spawnEggs = new IdentityHashMap<>();
    /**
     * Builtin tabs that have contents but a label with no VANILLA entry; their non-egg items land
     * in the unclassified tab.
     */
    private final List<LegacyCreativeTabs.Tab> fallback;
    /**
     * Several labels share a target: tools and transportation map to one key, and misc, brewing
     * and materials map to another.
     */
    private static final Map<String, ResourceKey<CreativeModeTab>> VANILLA = Map.ofEntries(
            Map.entry("buildingBlocks", CreativeModeTabs.f_256788_), Map.entry("decorations", CreativeModeTabs.f_256791_),
            Map.entry("redstone", CreativeModeTabs.f_257028_), Map.entry("transportation", CreativeModeTabs.f_256869_),
            Map.entry("misc", CreativeModeTabs.f_256968_), Map.entry("food", CreativeModeTabs.f_256839_),
            Map.entry("tools", CreativeModeTabs.f_256869_), Map.entry("combat", CreativeModeTabs.f_256797_),
            Map.entry("brewing", CreativeModeTabs.f_256968_), Map.entry("materials", CreativeModeTabs.f_256968_));

    CreativeTabBridge(ModernContentBridge content) {
        this.content = content;
        this.fallback = content.declarations().tabs().stream()
                .filter(tab -> tab.builtin() && !VANILLA.containsKey(tab.label()) && !tab.contents().isEmpty()).toList();
    }

    public static ResourceLocation id(LegacyCreativeTabs.Tab tab) {
        // Splits at the first colon, so the key must contain one. Example: Thaumcraft:Thaumcraft
        // becomes thaumcraft:creative/thaumcraft. If the lowercased path is not a valid id, the
        // hex of its UTF-8 bytes is used instead, and if that still fails, ModernContentBridge.id
        // builds an id from the whole key.
        String[] parts = tab.key().split(":", 2);
        String namespace = parts[0].toLowerCase(Locale.ROOT);
        ResourceLocation id = ResourceLocation.m_135820_(namespace + ":creative/" + parts[1].toLowerCase(Locale.ROOT));
        if (id == null) id = ResourceLocation.m_135820_(namespace + ":creative/" + HexFormat.of().formatHex(parts[1].getBytes(StandardCharsets.UTF_8)));
        return id != null ? id : ModernContentBridge.id("legacy_tab:" + tab.key());
    }

    public List<ItemStack> stacks(LegacyCreativeTabs.Tab legacy) {
        Set<ItemStack> stacks = ItemStackLinkedSet.m_261170_();
        for (LegacyClientData.Stack original : legacy.contents()) {
            ItemStack stack = content.mapStack(original);
            // An original entry that maps to an empty stack aborts the whole tab rather than
            // dropping the item silently.
            if (stack.m_41619_()) throw new UnsupportedOperationException("Unmapped original creative entry in " + legacy.key() + ": " + original);
            // Forcing the count to 1 lets entries that differ only in count fold together in the
            // set.
            stack.m_41764_(1);
            stacks.add(stack);
        }
        // Original tab membership and order are data; only exact physical-item duplicates are folded.
        return List.copyOf(stacks);
    }

    public ItemStack icon(LegacyCreativeTabs.Tab legacy) {
        ItemStack stack = legacy.icon() == null ? ItemStack.f_41583_ : content.mapStack(legacy.icon());
        // Falls back to the first content entry when the icon is absent or unmapped; the result
        // may still be empty for a tab with no contents.
        if (stack.m_41619_() && !legacy.contents().isEmpty()) stack = content.mapStack(legacy.contents().get(0));
        if (!stack.m_41619_()) stack.m_41764_(1);
        return stack;
    }

    void register(RegisterEvent.RegisterHelper<CreativeModeTab> registry) {
        // Custom tabs are chained after f_256731_, and each new tab becomes the anchor for the
        // next one. The unclassified tab goes after the last custom tab.
        ResourceLocation before = CreativeModeTabs.f_256731_.m_135782_();
        for (LegacyCreativeTabs.Tab tab : content.declarations().tabs()) {
            if (tab.builtin()) continue;
            ResourceLocation id = id(tab);
            // Rejects an id already present in the creative tab registry and any legacy key seen
            // twice.
            if (BuiltInRegistries.f_279662_.m_7804_(id) || customTabs.containsKey(tab.key())) throw new IllegalStateException("Creative tab ID collision: " + tab.key());
            // Icon and contents are suppliers, so mapping happens when the tab is built for
            // display. An unmapped entry therefore throws at that point, not during registration.
            CreativeModeTab.Builder builder = CreativeModeTab.builder().m_257941_(Component.m_264568_(tab.nameKey(), tab.label()))
                    .m_257737_(() -> icon(tab))
                    .m_257501_((parameters, output) -> stacks(tab).forEach(output::m_246342_));
            // Clearing showTitle hides the title, and clearing scroll removes the scrollbar.
            if (!tab.showTitle()) builder.m_257809_();
            if (!tab.scroll()) builder.m_257794_();
            if (tab.searchBar()) builder.withSearchBar(tab.searchWidth());
            builder.withTabsBefore(before);
            CreativeModeTab modern = builder.m_257652_();
            registry.register(id, modern);
            customTabs.put(tab.key(), modern);
            before = id;
        }
        // Registered only when some builtin tab has no vanilla home. Eggs are filtered out because
        // buildVanillaContents already adds them to f_256731_.
        if (!fallback.isEmpty()) {
            registry.register(ResourceLocation.m_135820_("mfcl:unclassified_1_7_10"),
                    CreativeModeTab.builder().withTabsBefore(before)
                            .m_257941_(Component.m_237115_("itemGroup.mfcl.unclassified_1_7_10"))
                            .m_257737_(() -> icon(fallback.get(0)))
                            .m_257501_((parameters, output) -> fallback.forEach(tab -> stacks(tab).stream().filter(stack -> !isSpawnEgg(stack)).forEach(output::m_246342_))).m_257652_());
        }
    }

    void buildVanillaContents(BuildCreativeModeTabContentsEvent event) {
        Set<ItemStack> additions = ItemStackLinkedSet.m_261170_();
        for (LegacyCreativeTabs.Tab tab : content.declarations().tabs()) {
            // A builtin tab contributes only when the event is for f_256731_ or for the tab its
            // label maps to; every other tab and event is skipped.
            if (!tab.builtin() || (!event.getTabKey().equals(CreativeModeTabs.f_256731_) && !event.getTabKey().equals(VANILLA.get(tab.label())))) continue;
            for (ItemStack stack : stacks(tab)) {
                // Eggs go to f_256731_ and all other stacks go to the label's tab. For an unmapped
                // label the target is null, so only that tab's eggs are added here.
                ResourceKey<CreativeModeTab> target = isSpawnEgg(stack) ? CreativeModeTabs.f_256731_ : VANILLA.get(tab.label());
                if (event.getTabKey().equals(target)) additions.add(stack);
            }
        }
        // The shared set folds duplicates across legacy tabs before they reach the event.
        additions.forEach(event::m_246342_);
    }

    private boolean isSpawnEgg(ItemStack modern) {
        // Classifies an item by turning the modern stack back into its original through
        // renderSnapshot. A null original counts as not an egg, and any exception is rethrown with
        // the item named.
        return spawnEggs.computeIfAbsent(modern.m_41720_(), ignored -> {
            try {
                LegacyClientData.Stack original = content.renderSnapshot(modern);
                return original != null && content.services().items().isSpawnEgg(original);
            } catch (Exception exception) { throw new IllegalStateException("Cannot classify original creative item " + modern.m_41720_(), exception); }
        });
    }

    public CreativeModeTab target(LegacyCreativeTabs.Tab legacy, ItemStack modern) {
        // Eggs override the label mapping only for builtin tabs; custom tabs keep their own eggs.
        if (legacy.builtin() && isSpawnEgg(modern))
            return BuiltInRegistries.f_279662_.m_7745_(CreativeModeTabs.f_256731_.m_135782_());
        return target(legacy);
    }

    public CreativeModeTab target(LegacyCreativeTabs.Tab legacy) {
        // Non-builtin tabs must already be registered, or requireNonNull throws.
        if (!legacy.builtin()) return Objects.requireNonNull(customTabs.get(legacy.key()));
        ResourceKey<CreativeModeTab> target = VANILLA.get(legacy.label());
        // A builtin label without a VANILLA entry resolves to the unclassified tab by its id.
        return BuiltInRegistries.f_279662_.m_7745_(target == null ? ResourceLocation.m_135820_("mfcl:unclassified_1_7_10") : target.m_135782_());
    }

    /**
     * Returns a read-only view of the live map, so it reflects later registrations.
     */
    public Map<String, CreativeModeTab> customTabs() { return Collections.unmodifiableMap(customTabs); }
}
