// Stand-in for Forge's MissingMappingsEvent: saved registry names that no longer exist, which listeners may remap.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class MissingMappingsEvent extends Event {
    private final Map<ResourceKey<? extends Registry<?>>, List<Mapping<?>>> missing;

    public MissingMappingsEvent(Map<ResourceKey<? extends Registry<?>>, List<Mapping<?>>> missing) { this.missing = missing; }

    /** Every missing mapping of the registry. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> List<Mapping<T>> getAllMappings(ResourceKey<? extends Registry<T>> registry) {
        return (List) List.copyOf(missing.getOrDefault(registry, List.of()));
    }

    /** The missing mappings of the registry in one namespace. */
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> registry, String namespace) {
        List<Mapping<T>> found = new ArrayList<>();
        for (Mapping<T> m : getAllMappings(registry)) if (m.getKey().m_135827_().equals(namespace)) found.add(m);
        return found;
    }

    public static class Mapping<T> {
        private final ResourceLocation key;
        private T target;

        public Mapping(ResourceLocation key) { this.key = key; }

        public ResourceLocation getKey() { return key; }

        public void remap(T target) { this.target = target; }

        /** The entry this mapping was remapped to, or null. */
        public T target() { return target; }
    }
}
