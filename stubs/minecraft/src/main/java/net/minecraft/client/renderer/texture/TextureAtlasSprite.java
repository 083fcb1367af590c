// Stand-in for Minecraft's TextureAtlasSprite: a sprite's place in its atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation name;
    private final float u0, u1, v0, v1;

    public TextureAtlasSprite(ResourceLocation name, float u0, float u1, float v0, float v1) { this.name = name; this.u0 = u0; this.u1 = u1; this.v0 = v0; this.v1 = v1; }

    public SpriteContents m_245424_() { return new SpriteContents(name); }

    /** The atlas u of a sprite-local u in sixteenths. */
    public float m_118367_(double u) { return u0 + (u1 - u0) * (float) u / 16.0F; }

    public float m_118393_(double v) { return v0 + (v1 - v0) * (float) v / 16.0F; }
}
