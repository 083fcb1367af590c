// Stand-in for Forge's GameData: loading saved registry ids into the game's registries.
package net.minecraftforge.registries;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.mojang.logging.LogUtils;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class GameData {
    private GameData() {}

    /**
     * Loads saved ids: every saved name must still be registered, directly or through one of the
     * snapshot's aliases. Returns the names that are in neither, by registry; the stand-in keeps
     * one set of registries, so their own ids stay as they are.
     */
    public static Multimap<ResourceLocation, ResourceLocation> injectSnapshot(Map<ResourceLocation, ForgeRegistry.Snapshot> snapshot, boolean injectFrozenData, boolean isLocalWorld) {
        Multimap<ResourceLocation, ResourceLocation> missing = LinkedHashMultimap.create();
        snapshot.forEach((name, saved) -> {
            Registry<?> registry = BuiltInRegistries.byKey(ResourceKey.m_135788_(name));
            if (registry == null) return;
            for (ResourceLocation id : saved.ids.keySet()) {
                ResourceLocation target = saved.aliases.getOrDefault(id, id);
                if (registry.m_7745_(target) == null) missing.put(name, id);
            }
        });
        if (!missing.isEmpty()) LogUtils.getLogger().warn("Registry snapshot names missing from the game: {}", missing);
        return missing;
    }

    /** Returns the registries to the state they had when loading finished; the stand-in never leaves it. */
    public static void revertToFrozen() {}
}
