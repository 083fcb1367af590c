// Stand-in for Minecraft's Climate: the noise sampler biome sources are asked with, and its quantized values.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {}

    /** A quantized climate value back as a float. */
    public static float m_186796_(long value) { return value / 10000.0F; }

    /** The six climate parameters at one place, quantized. */
    public record TargetPoint(long f_187003_, long f_187004_, long f_187005_, long f_187006_, long f_187007_, long f_187008_) {}

    /** Samples climate parameters at a biome cell. */
    public interface Sampler {
        TargetPoint m_183445_(int x, int y, int z);
    }
}
