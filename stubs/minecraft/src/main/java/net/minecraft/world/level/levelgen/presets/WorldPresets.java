// Stand-in for Minecraft's WorldPresets: the keys of the vanilla presets.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class WorldPresets {
    private WorldPresets() {}

    /** The normal overworld, nether and end. */
    public static final ResourceKey<WorldPreset> f_226438_ = ResourceKey.m_135785_(Registries.f_256729_, new ResourceLocation("minecraft", "normal"));
}
