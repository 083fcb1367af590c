// Stand-in for Minecraft's Climate: the noise sampler biome sources are asked with.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {}

    /** Samples climate parameters at a biome cell; the stand-in world has no noise, so it gives none. */
    public interface Sampler {
    }
}
