// Stand-in for Minecraft's OverlayTexture: the packed overlay coordinates of a vertex.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** No hurt tint and no white flash: u 0, v 10. */
    public static final int f_118083_ = m_118093_(0, 10);

    private OverlayTexture() {}

    public static int m_118093_(int u, int v) { return u | v << 16; }

    /** The u coordinate of a white flash of the given strength (0 to 1), in sixteenths. */
    public static int m_118088_(float flash) { return (int) (flash * 15.0F); }

    /** The v coordinate: the red tint row while hurt, the plain row otherwise. */
    public static int m_118096_(boolean hurt) { return hurt ? 3 : 10; }
}
