// Stand-in for Forge's ForgeRegistry: a registry view with ids both ways, and its saved snapshot form.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> {
    private final Registry<V> registry;

    public ForgeRegistry(Registry<V> registry) { this.registry = registry; }

    public ResourceLocation getKey(V value) { return registry.m_7981_(value); }

    public V getValue(ResourceLocation id) { return registry.m_7745_(id); }

    public Set<Map.Entry<ResourceKey<V>, V>> getEntries() { return registry.m_6579_(); }

    /** The saved ids and aliases of a registry. */
    public static class Snapshot {
        public final it.unimi.dsi.fastutil.objects.Object2IntMap<ResourceLocation> ids = new it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap<>();
        public final Map<ResourceLocation, ResourceLocation> aliases = new LinkedHashMap<>();
    }
}
