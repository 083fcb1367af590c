/*
 * Runs before a registry snapshot is applied, and only when frozen data is injected for a local
 * world while a bridge is active. It drops an item alias only when all three hold: the snapshot
 * has the alias, the frozen registry names the split variant by that same name, and looking that
 * name up in the frozen registry returns the same variant.
 */
package github.com.gengyoubo.mfcl.content;

import com.mojang.logging.LogUtils;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegistryManager;

/**
 * Removes item aliases from a loaded local-world registry snapshot when the alias
 * name is itself the frozen registry's name of a native split item.
 */
public final class SplitRegistryAliases {
    private SplitRegistryAliases() {}

    public static void beforeSnapshot(Map<ResourceLocation, ForgeRegistry.Snapshot> snapshot,
                                      boolean injectFrozenData, boolean localWorld) {
        if (!injectFrozenData || !localWorld) return;
        ModernContentBridge content = ModernContentBridge.active();
        if (content == null) return;
        ForgeRegistry.Snapshot items = snapshot.get(Registries.f_256913_.m_135782_());
        ForgeRegistry<Item> frozen = RegistryManager.FROZEN.getRegistry(Registries.f_256913_);
        // A snapshot without an item registry, or no frozen item registry, leaves the snapshot
        // untouched.
        if (items == null || frozen == null) return;
        int removed = 0;
        for (Map.Entry<ResourceLocation, Item> entry : content.splitVariants().entrySet()) {
            ResourceLocation name = entry.getKey();
            Item variant = entry.getValue();
            if (!items.aliases.containsKey(name) || !name.equals(frozen.getKey(variant))
                    || frozen.getValue(name) != variant) continue;
            items.aliases.remove(name);
            removed++;
        }
        // The warning appears only when at least one alias was removed.
        if (removed != 0) {
            LogUtils.getLogger().warn("MFCL removed {} stale split-item aliases from the loaded registry snapshot", removed);
        }
    }
}
