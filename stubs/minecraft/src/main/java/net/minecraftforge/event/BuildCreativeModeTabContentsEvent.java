// Stand-in for Forge's BuildCreativeModeTabContentsEvent: mods add stacks to a creative tab being built.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event implements CreativeModeTab.Output {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) { this.tabKey = tabKey; }

    public ResourceKey<CreativeModeTab> getTabKey() { return tabKey; }

    @Override public void m_246342_(ItemStack stack) { entries.add(stack); }

    /**
     * A plain list without tab visibility; Forge's getEntries returns a stack-to-visibility map.
     */
    public List<ItemStack> getEntries() { return entries; }
}
