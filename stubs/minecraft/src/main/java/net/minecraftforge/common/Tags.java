// Stand-in for Forge's Tags: the common tags the mod checks.
package net.minecraftforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public class Tags {
    public static class Blocks {
        public static final TagKey<Block> BOOKSHELVES = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("forge", "bookshelves"));
    }
}
