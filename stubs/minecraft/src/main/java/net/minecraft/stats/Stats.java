// Stand-in for Minecraft's Stats: the statistic types the mod uses.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public final class Stats {
    private Stats() {}

    public static final StatType<ResourceLocation> f_12988_ = new StatType<>();
}
