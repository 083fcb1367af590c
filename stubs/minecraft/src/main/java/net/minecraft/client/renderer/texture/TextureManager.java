// Stand-in for Minecraft's TextureManager: the textures by location.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    /** Registers a dynamic texture under a fresh numbered location. */
    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        int n = counters.merge(name, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation("minecraft", String.format("dynamic/%s_%d", name, n));
        textures.put(location, texture);
        return location;
    }

    /** Closes and forgets the texture at the location. */
    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = textures.remove(location);
        if (texture != null) texture.close();
    }

    /** The texture at the location, or null. */
    public AbstractTexture m_118506_(ResourceLocation location) { return textures.get(location); }
}
