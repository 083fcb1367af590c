// Stand-in for Forge's CreativeModeTabRegistry: the registered creative tabs in display order, each after the tabs it names as before it.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;

public final class CreativeModeTabRegistry {
    private CreativeModeTabRegistry() {}

    /** Registration order, except that a tab waits until the registered tabs it sorts after are placed. */
    public static List<CreativeModeTab> getSortedCreativeModeTabs() {
        List<CreativeModeTab> pending = new ArrayList<>();
        BuiltInRegistries.f_279662_.forEach(pending::add);
        List<CreativeModeTab> sorted = new ArrayList<>();
        while (!pending.isEmpty()) {
            CreativeModeTab next = pending.stream().filter(tab -> tab.tabsBefore().stream().allMatch(id -> placed(sorted, id)))
                    .findFirst().orElse(pending.get(0));
            pending.remove(next);
            sorted.add(next);
        }
        return sorted;
    }

    private static boolean placed(List<CreativeModeTab> sorted, ResourceLocation id) {
        CreativeModeTab tab = BuiltInRegistries.f_279662_.m_7745_(id);
        return tab == null || sorted.contains(tab);
    }
}
