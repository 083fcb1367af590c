// Stand-in for Minecraft's ItemTags: the item tags the mod checks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    private ItemTags() {}

    private static TagKey<Item> tag(String path) { return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("minecraft", path)); }

    public static final TagKey<Item> f_271360_ = tag("pickaxes");
}
