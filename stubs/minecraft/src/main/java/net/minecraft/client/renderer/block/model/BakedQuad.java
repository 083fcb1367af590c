// Stand-in for Minecraft's BakedQuad: one face quad of a model and the tint layer it takes.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
    private final int tintIndex;

    public BakedQuad(int tintIndex) { this.tintIndex = tintIndex; }

    public int m_111305_() { return tintIndex; }
}
