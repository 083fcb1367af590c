// Stand-in for Minecraft's OverlayTexture: the packed overlay coordinates of a vertex.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** No hurt tint and no white flash: u 0, v 10. */
    public static final int f_118083_ = m_118093_(0, 10);

    private OverlayTexture() {}

    public static int m_118093_(int u, int v) { return u | v << 16; }
}
