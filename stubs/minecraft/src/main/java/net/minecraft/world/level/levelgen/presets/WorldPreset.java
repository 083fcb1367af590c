// Stand-in for Minecraft's WorldPreset: a named set of dimensions a world can be created with.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPreset {
    private final WorldDimensions dimensions;

    public WorldPreset(WorldDimensions dimensions) { this.dimensions = dimensions; }

    public WorldDimensions m_247748_() { return dimensions; }
}
