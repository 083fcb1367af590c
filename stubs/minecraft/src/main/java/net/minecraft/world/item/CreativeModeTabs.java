// Stand-in for Minecraft's CreativeModeTabs: the keys of the vanilla tabs the mod sorts into.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    private CreativeModeTabs() {}

    private static ResourceKey<CreativeModeTab> key(String path) { return ResourceKey.m_135785_(Registries.f_279569_, new ResourceLocation("minecraft", path)); }

    /**
     * Minecraft has more tab keys, such as natural and colored blocks, search and inventory; only
     * these exist here.
     */
    public static final ResourceKey<CreativeModeTab> f_256731_ = key("spawn_eggs");
    public static final ResourceKey<CreativeModeTab> f_256788_ = key("building_blocks");
    public static final ResourceKey<CreativeModeTab> f_256791_ = key("functional_blocks");
    public static final ResourceKey<CreativeModeTab> f_257028_ = key("redstone_blocks");
    public static final ResourceKey<CreativeModeTab> f_256869_ = key("tools_and_utilities");
    public static final ResourceKey<CreativeModeTab> f_256968_ = key("ingredients");
    public static final ResourceKey<CreativeModeTab> f_256839_ = key("food_and_drinks");
    public static final ResourceKey<CreativeModeTab> f_256837_ = key("op_blocks");
    public static final ResourceKey<CreativeModeTab> f_256797_ = key("combat");
}
