// Stand-in for Minecraft's OverlayTexture: the red hurt and white flash overlay, packed as u and v into one int.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** No overlay: u 0, v 10. */
    public static final int f_118083_ = m_118093_(0, 10);

    public static int m_118093_(int u, int v) { return u | v << 16; }
}
