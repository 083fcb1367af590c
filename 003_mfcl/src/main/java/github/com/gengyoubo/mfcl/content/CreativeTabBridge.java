/*
 * Turns the declared legacy tabs into modern creative tabs. Non-builtin tabs become new tabs,
 * registered in declaration order, each placed after the one before. Builtin tabs whose label is
 * in VANILLA feed the mapped vanilla tab when its contents are built. Builtin tabs with other
 * labels and non-empty contents share one unclassified tab, registered last. Contents are mapped
 * lazily in stacks, so an unmapped entry throws when a tab's items are built, not at registration.
 * target answers which modern tab a legacy tab's items go to.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.LegacyCreativeTabs;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HexFormat;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackLinkedSet;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.registries.RegisterEvent;

/** Registers Modern creative tabs equivalent to original 1.7.10 tabs. */
public final class CreativeTabBridge {

    private final ModernContentBridge content;
    /**
     * Filled by register in declaration order and keyed by legacy tab key. target needs register
     * to have run for non-builtin tabs.
     */
    private final Map<String, CreativeModeTab> customTabs = new LinkedHashMap<>();
    private final List<LegacyCreativeTabs.Tab> fallback;

    /**
     * Several labels share a tab: tools and transportation both map to f_256869_, and misc,
     * brewing and materials all map to f_256968_.
     */
    private static final Map<String, ResourceKey<CreativeModeTab>> VANILLA = Map.ofEntries(
        Map.entry("buildingBlocks", CreativeModeTabs.f_256788_),
        Map.entry("decorations", CreativeModeTabs.f_256791_),
        Map.entry("redstone", CreativeModeTabs.f_257028_),
        Map.entry("transportation", CreativeModeTabs.f_256869_),
        Map.entry("misc", CreativeModeTabs.f_256968_),
        Map.entry("food", CreativeModeTabs.f_256839_),
        Map.entry("tools", CreativeModeTabs.f_256869_),
        Map.entry("combat", CreativeModeTabs.f_256797_),
        Map.entry("brewing", CreativeModeTabs.f_256968_),
        Map.entry("materials", CreativeModeTabs.f_256968_));

    CreativeTabBridge(ModernContentBridge content) {
        this.content = content;
        // Computed once at construction from builtin tabs with unknown labels and non-empty
        // contents.
        fallback = content.declarations().tabs().stream()
            .filter(tab -> tab.builtin() && !VANILLA.containsKey(tab.label())
                && !tab.contents().isEmpty())
            .toList();
    }

    /**
     * Splits the key at the first colon only and lowercases both parts; "Mod:Main" gives
     * mod:creative/main. If m_135820_ returns null, the path is retried as hex of its UTF-8 bytes,
     * and as a last resort ModernContentBridge.id is used.
     */
    public static ResourceLocation id(LegacyCreativeTabs.Tab tab) {
        String[] key = tab.key().split(":", 2);
        String namespace = key[0].toLowerCase(Locale.ROOT);
        var id = ResourceLocation.m_135820_(
            namespace + ":creative/" + key[1].toLowerCase(Locale.ROOT));
        if (id == null) {
            id = ResourceLocation.m_135820_(namespace + ":creative/"
                + HexFormat.of().formatHex(key[1].getBytes(StandardCharsets.UTF_8)));
        }
        return id != null ? id : ModernContentBridge.id("legacy_tab:" + tab.key());
    }

    /**
     * Maps each entry, forces its count to 1, and dedupes through the set from m_261170_, keeping
     * first-seen order. An entry that maps to empty throws with the tab key. The result is an
     * immutable copy.
     */
    public List<ItemStack> stacks(LegacyCreativeTabs.Tab tab) {
        Set<ItemStack> unique = ItemStackLinkedSet.m_261170_();
        for (var original : tab.contents()) {
            var stack = content.mapStack(original);
            if (stack.m_41619_()) {
                throw new UnsupportedOperationException(
                    "Unmapped original creative entry in " + tab.key() + ": " + original);
            }
            stack.m_41764_(1);
            unique.add(stack);
        }
        return List.copyOf(unique);
    }

    /**
     * Falls back to the first content entry when the icon is null or maps to empty. With no
     * contents it may still return an empty stack.
     */
    public ItemStack icon(LegacyCreativeTabs.Tab tab) {
        var stack = tab.icon() == null ? ItemStack.f_41583_ : content.mapStack(tab.icon());
        if (stack.m_41619_() && !tab.contents().isEmpty()) {
            stack = content.mapStack(tab.contents().get(0));
        }
        if (!stack.m_41619_()) stack.m_41764_(1);
        return stack;
    }

    void register(RegisterEvent.RegisterHelper<CreativeModeTab> registry) {
        // Starts from the f_256731_ location, so the first custom tab follows it and each later
        // one follows the tab registered before it.
        var previous = CreativeModeTabs.f_256731_.m_135782_();
        for (var tab : content.declarations().tabs()) {
            if (tab.builtin()) continue;
            var id = id(tab);
            // Rejects both ids already in the tab registry and legacy keys seen earlier in this
            // same loop.
            if (BuiltInRegistries.f_279662_.m_7804_(id)
                || customTabs.containsKey(tab.key())) {
                throw new IllegalStateException("Creative tab ID collision: " + tab.key());
            }
            // The icon and display lambdas call icon and stacks again on each use.
            var builder = CreativeModeTab.builder()
                .m_257941_(Component.m_264568_(tab.nameKey(), tab.label()))
                .m_257737_(() -> icon(tab))
                .m_257501_((parameters, output) ->
                    stacks(tab).forEach(output::m_246342_));
            if (!tab.showTitle()) builder.m_257809_();
            if (!tab.scroll()) builder.m_257794_();
            if (tab.searchBar()) builder.withSearchBar(tab.searchWidth());
            builder.withTabsBefore(previous);
            var modern = builder.m_257652_();
            registry.register(id, modern);
            customTabs.put(tab.key(), modern);
            previous = id;
        }
        // Registered only when fallback has entries, placed after the last custom tab, and takes
        // its icon from the first fallback tab.
        if (!fallback.isEmpty()) {
            registry.register(ResourceLocation.m_135820_("mfcl:unclassified_1_7_10"),
                CreativeModeTab.builder().withTabsBefore(previous)
                    .m_257941_(Component.m_237115_("itemGroup.mfcl.unclassified_1_7_10"))
                    .m_257737_(() -> icon(fallback.get(0)))
                    .m_257501_((parameters, output) -> {
                        for (var tab : fallback) stacks(tab).forEach(output::m_246342_);
                    })
                    .m_257652_());
        }
    }

    void buildVanillaContents(BuildCreativeModeTabContentsEvent event) {
        for (var tab : content.declarations().tabs()) {
            // VANILLA.get yields null for unknown labels, and equals(null) is false, so those tabs
            // are skipped here.
            if (tab.builtin() && event.getTabKey().equals(VANILLA.get(tab.label()))) {
                stacks(tab).forEach(event::m_246342_);
            }
        }
    }

    public CreativeModeTab target(LegacyCreativeTabs.Tab tab) {
        // requireNonNull throws if register has not yet run for this key. Builtin tabs resolve
        // through the registry, and unknown labels resolve to the unclassified id.
        if (!tab.builtin()) return Objects.requireNonNull(customTabs.get(tab.key()));
        var key = VANILLA.get(tab.label());
        return BuiltInRegistries.f_279662_.m_7745_(
            key == null ? ResourceLocation.m_135820_("mfcl:unclassified_1_7_10") : key.m_135782_());
    }

    public Map<String, CreativeModeTab> customTabs() {
        // The wrapper is read-only but still reflects later additions to customTabs.
        return Collections.unmodifiableMap(customTabs);
    }
}
