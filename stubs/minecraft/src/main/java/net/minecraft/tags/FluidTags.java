// Stand-in for Minecraft's FluidTags: the fluid tags the mod checks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    private FluidTags() {}

    private static TagKey<Fluid> tag(String path) { return TagKey.m_203882_(Registries.f_256808_, new ResourceLocation("minecraft", path)); }

    public static final TagKey<Fluid> f_13132_ = tag("lava");
}
