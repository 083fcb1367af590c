// Stand-in for Minecraft's ResourceManager: finds a resource in the packs, the last pack first.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/**
 * Unlike Minecraft, where ResourceManager is an interface, this stub is a concrete class that
 * packs are added to directly.
 */
public class ResourceManager {
    private final PackType type;
    private final List<PackResources> packs = new ArrayList<>();

    public ResourceManager(PackType type) { this.type = type; }

    public void add(PackResources pack) { packs.add(pack); }

    /** Opens the resource, which must exist. */
    public InputStream m_215595_(ResourceLocation id) throws java.io.IOException {
        return m_213713_(id).orElseThrow(() -> new java.io.FileNotFoundException(id.toString())).m_215507_();
    }

    public Optional<Resource> m_213713_(ResourceLocation id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            IoSupplier<InputStream> found = packs.get(i).m_214146_(type, id);
            if (found != null) return Optional.of(new Resource(found));
        }
        return Optional.empty();
    }
}
