// Stand-in for Minecraft's BiomeTags: the biome tags the mod classifies biomes by.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    private BiomeTags() {}

    private static TagKey<Biome> tag(String path) { return TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("minecraft", path)); }

    public static final TagKey<Biome> f_207602_ = tag("is_deep_ocean");
    public static final TagKey<Biome> f_207603_ = tag("is_ocean");
    public static final TagKey<Biome> f_207604_ = tag("is_beach");
    public static final TagKey<Biome> f_207605_ = tag("is_river");
    public static final TagKey<Biome> f_207606_ = tag("is_mountain");
    public static final TagKey<Biome> f_207607_ = tag("is_badlands");
    public static final TagKey<Biome> f_207608_ = tag("is_hill");
    public static final TagKey<Biome> f_207609_ = tag("is_taiga");
    public static final TagKey<Biome> f_207610_ = tag("is_jungle");
    public static final TagKey<Biome> f_207611_ = tag("is_forest");
    public static final TagKey<Biome> f_207612_ = tag("is_nether");
    public static final TagKey<Biome> f_215816_ = tag("is_savanna");
    public static final TagKey<Biome> f_215818_ = tag("is_end");
}
