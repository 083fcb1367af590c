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
}
