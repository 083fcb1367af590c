// Stand-in for Minecraft's Items: the vanilla items the mod names, registered under their ids.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    private Items() {}

    private static Item register(String id, Item item) {
        BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", id), item);
        return item;
    }

    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_41994_ = register("smooth_stone", new Item(new Item.Properties()));
}
