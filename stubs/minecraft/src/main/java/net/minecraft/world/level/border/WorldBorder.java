// Stand-in for Minecraft's WorldBorder: a square border around a center.
package net.minecraft.world.level.border;

public class WorldBorder {
    private double centerX, centerZ;
    private double size = 5.9999968E7;

    public double m_6347_() { return centerX; }
    public double m_6345_() { return centerZ; }
    public double m_61959_() { return size; }
    public void m_61949_(double x, double z) { centerX = x; centerZ = z; }
    public void m_61917_(double size) { this.size = size; }

    /** Whether the block lies inside the border. */
    public boolean m_61937_(net.minecraft.core.BlockPos pos) {
        double half = size / 2;
        return pos.m_123341_() + 1 > centerX - half && pos.m_123341_() < centerX + half && pos.m_123343_() + 1 > centerZ - half && pos.m_123343_() < centerZ + half;
    }
}
