// Stand-in for Forge's RegistryManager: the active and frozen registry sets.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class RegistryManager {
    public static final RegistryManager ACTIVE = new RegistryManager();
    public static final RegistryManager FROZEN = new RegistryManager();

    private final Map<ResourceKey<?>, ForgeRegistry<?>> views = new HashMap<>();

    /** The registry under the key, or null; both sets view the built-in registries. */
    @SuppressWarnings("unchecked")
    public <V> ForgeRegistry<V> getRegistry(ResourceKey<? extends Registry<V>> key) {
        Registry<?> registry = BuiltInRegistries.byKey(key);
        if (registry == null) return null;
        return (ForgeRegistry<V>) views.computeIfAbsent(key, k -> new ForgeRegistry<>((Registry<V>) registry));
    }

    /** The ids of every registry, by the registry's name, as they would be saved with a world. */
    public Map<net.minecraft.resources.ResourceLocation, ForgeRegistry.Snapshot> takeSnapshot(boolean savingToDisc) {
        Map<net.minecraft.resources.ResourceLocation, ForgeRegistry.Snapshot> snapshots = new java.util.LinkedHashMap<>();
        for (Registry<?> registry : BuiltInRegistries.registries()) snapshots.put(registry.key().m_135782_(), snapshot(registry));
        return snapshots;
    }

    private static <V> ForgeRegistry.Snapshot snapshot(Registry<V> registry) {
        ForgeRegistry.Snapshot snapshot = new ForgeRegistry.Snapshot();
        for (V value : registry) snapshot.ids.put(registry.m_7981_(value), registry.m_7447_(value));
        return snapshot;
    }
}
