// Stand-in for Minecraft's CreativeModeTab with Forge's ordering: a titled tab whose contents come from a generator.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTab {
    @FunctionalInterface
    public interface Output {
        void m_246342_(ItemStack stack);
    }

    /** The tab's parameters when its contents are built; the stand-in passes none. */
    public static final class ItemDisplayParameters {
        private ItemDisplayParameters() {}
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    private final Component title;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;
    private final boolean showTitle;
    private final boolean canScroll;
    private final List<ResourceLocation> tabsBefore;

    private CreativeModeTab(Builder b) {
        this.title = b.title; this.icon = b.icon; this.generator = b.generator; this.showTitle = b.showTitle; this.canScroll = b.canScroll; this.tabsBefore = List.copyOf(b.tabsBefore);
    }

    public static Builder builder() { return new Builder(); }

    /** The tabs this tab sorts after. */
    public List<ResourceLocation> tabsBefore() { return tabsBefore; }

    public Component m_40786_() { return title; }

    public ItemStack m_40787_() { return icon.get(); }

    /** The stacks the tab's generator gives. */
    public List<ItemStack> m_260957_() {
        List<ItemStack> stacks = new ArrayList<>();
        // Minecraft builds the contents once into a cache and throws when a stack is added twice;
        // this stub rebuilds them on each call and keeps duplicates.
        generator.m_257865_(new ItemDisplayParameters(), stacks::add);
        return stacks;
    }

    public static class Builder {
        private Component title = Component.m_237119_();
        private Supplier<ItemStack> icon = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator generator = (p, o) -> {};
        private boolean showTitle = true;
        private boolean canScroll = true;
        private final List<ResourceLocation> tabsBefore = new ArrayList<>();

        public Builder m_257941_(Component title) { this.title = title; return this; }
        public Builder m_257737_(Supplier<ItemStack> icon) { this.icon = icon; return this; }
        public Builder m_257501_(DisplayItemsGenerator generator) { this.generator = generator; return this; }
        public Builder m_257809_() { showTitle = false; return this; }
        public Builder m_257794_() { canScroll = false; return this; }
        public Builder withTabsBefore(ResourceLocation... tabs) { tabsBefore.addAll(List.of(tabs)); return this; }
        private int searchBarWidth;
        /**
         * Forge also turns the search bar on here; this stub only stores the width, which nothing
         * reads.
         */
        public Builder withSearchBar(int width) { searchBarWidth = width; return this; }
        public CreativeModeTab m_257652_() { return new CreativeModeTab(this); }
    }
}
