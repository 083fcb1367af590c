package github.com.gengyoubo.mfcl.content;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Fills the shared host registries for tests; an id already present keeps its entry. */
final class HostRegistries {
    private HostRegistries() {}

    /**
     * When the registry already has location, its entry is returned and value is dropped, so
     * callers must use the returned object.
     */
    static <T> T register(Registry<T> registry, String id, T value) {
        ResourceLocation location = ResourceLocation.parse(id);
        return registry.m_7804_(location) ? registry.m_7745_(location) : registry.register(location, value);
    }

    static Item item(String id) { return register(BuiltInRegistries.f_257033_, id, new Item(new Item.Properties())); }

    /**
     * The durability goes on the item properties, which lets stacks of this item carry damage.
     */
    static Item tool(String id, int durability) { return register(BuiltInRegistries.f_257033_, id, new Item(new Item.Properties().m_41503_(durability))); }

    /**
     * The BlockItem wraps the registered block, not the argument, so item and block agree even
     * when the id already existed.
     */
    static Block block(String id, Block block) {
        Block registered = register(BuiltInRegistries.f_256975_, id, block);
        register(BuiltInRegistries.f_257033_, id, new BlockItem(registered, new Item.Properties()));
        return registered;
    }
}
