// Stand-in for Minecraft's DimensionType: the build range and coordinate scale of a dimension.
package net.minecraft.world.level.dimension;

public record DimensionType(double f_63837_, int f_156647_, int f_156648_) {
    /** The coordinate factor from one dimension to another. */
    public static double m_63908_(DimensionType from, DimensionType to) { return from.f_63837_ / to.f_63837_; }
}
