// Stand-in for Minecraft's Registry: keeps entries under their ids, in registration order.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> holders = new LinkedHashMap<>();
    private final java.util.List<T> byIndex = new java.util.ArrayList<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Adds an entry; an id can be registered once. */
    public T register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key);
        byId.put(id, value);
        byValue.put(value, id);
        byIndex.add(value);
        holders.put(id, new Holder.Reference<>(ResourceKey.m_135785_(key, id), value));
        return value;
    }

    /** The value's position in registration order, or -1. */
    public int m_7447_(T value) { return byIndex.indexOf(value); }

    /** The value at a position in registration order, or null. */
    public T m_7942_(int index) { return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null; }

    public ResourceLocation m_7981_(T value) { return byValue.get(value); }

    public T m_7745_(ResourceLocation id) { return byId.get(id); }

    public boolean m_7804_(ResourceLocation id) { return byId.containsKey(id); }

    public Optional<T> m_6612_(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }

    public Optional<ResourceKey<T>> m_7854_(T value) {
        ResourceLocation id = byValue.get(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.m_135785_(key, id));
    }

    public Holder.Reference<T> m_246971_(ResourceKey<T> entry) {
        Holder.Reference<T> holder = holders.get(entry.m_135782_());
        if (holder == null) throw new IllegalStateException("Missing key in " + key + ": " + entry);
        return holder;
    }

    public T m_6246_(ResourceKey<T> entry) { return byId.get(entry.m_135782_()); }

    public Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        Map<ResourceKey<T>, T> entries = new LinkedHashMap<>();
        byId.forEach((id, value) -> entries.put(ResourceKey.m_135785_(key, id), value));
        return entries.entrySet();
    }

    @Override public Iterator<T> iterator() { return java.util.Collections.unmodifiableCollection(byId.values()).iterator(); }
}
