// Stand-in for Minecraft's TextureAtlas: sprites by name; each sprite found is laid out in its own 16-pixel cell of a 1024-pixel atlas.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    private static final int SIZE = 1024, CELL = 16;
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    public TextureAtlas(ResourceLocation location) { this.location = location; }

    public TextureAtlasSprite m_118316_(ResourceLocation name) {
        return sprites.computeIfAbsent(name, n -> {
            int index = sprites.size();
            int perRow = SIZE / CELL;
            float u0 = (index % perRow) * CELL / (float) SIZE, v0 = (index / perRow) * CELL / (float) SIZE;
            return new TextureAtlasSprite(n, u0, u0 + CELL / (float) SIZE, v0, v0 + CELL / (float) SIZE);
        });
    }
}
