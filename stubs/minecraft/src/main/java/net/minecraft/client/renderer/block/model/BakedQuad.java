// Stand-in for Minecraft's BakedQuad: one face quad of a model and the tint layer it takes.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

public class BakedQuad {
    private final int tintIndex;
    private final Direction direction;

    public BakedQuad(int tintIndex, Direction direction) { this.tintIndex = tintIndex; this.direction = direction; }

    public int m_111305_() { return tintIndex; }
}
