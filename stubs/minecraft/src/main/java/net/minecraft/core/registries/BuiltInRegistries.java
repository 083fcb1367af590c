// Stand-in for Minecraft's BuiltInRegistries: the game's own registries that the mod reads and fills.
package net.minecraft.core.registries;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    /**
     * Each of these is a plain stub Registry, so none of them is frozen or defaulted as the game's
     * are. They are found through the BY_KEY map below, where the game uses a registry of
     * registries.
     */
    public static final Registry<VillagerProfession> f_256735_ = new Registry<>(Registries.f_256749_);
    public static final Registry<RecipeSerializer<?>> f_256769_ = new Registry<>(Registries.f_256764_);
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>(Registries.f_256939_);
    public static final Registry<Enchantment> f_256876_ = new Registry<>(Registries.f_256762_);
    public static final Registry<MobEffect> f_256974_ = new Registry<>(Registries.f_256929_);
    public static final Registry<Block> f_256975_ = new Registry<>(Registries.f_256747_);
    public static final Registry<Item> f_257033_ = new Registry<>(Registries.f_256913_);
    public static final Registry<CreativeModeTab> f_279662_ = new Registry<>(Registries.f_279569_);

    // The registries below are filled through RegisterEvent under their Registries keys; the mod reads them through other calls.
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(Registries.f_256922_);
    public static final Registry<MenuType<?>> MENU = new Registry<>(Registries.f_256798_);
    public static final Registry<Fluid> FLUID = new Registry<>(Registries.f_256808_);
    public static final Registry<Attribute> ATTRIBUTE = new Registry<>(Registries.f_256728_);
    public static final Registry<ResourceLocation> CUSTOM_STAT = new Registry<>(Registries.f_256887_);
    public static final Registry<Codec<? extends BiomeSource>> BIOME_SOURCE = new Registry<>(Registries.f_256826_);

    private static final java.util.Map<ResourceKey<?>, Registry<?>> BY_KEY = new java.util.HashMap<>();

    /** Every built-in registry. */
    public static java.util.Collection<Registry<?>> registries() {
        byKey(Registries.f_256913_);
        synchronized (BY_KEY) { return java.util.List.copyOf(BY_KEY.values()); }
    }

    /** The built-in registry with the key, or null. */
    public static Registry<?> byKey(ResourceKey<?> key) {
        synchronized (BY_KEY) {
            if (BY_KEY.isEmpty()) {
                for (Registry<?> r : java.util.List.of(f_256735_, f_256769_, f_256780_, f_256876_, f_256974_, f_256975_, f_257033_, f_279662_,
                        BLOCK_ENTITY_TYPE, MENU, FLUID, ATTRIBUTE, CUSTOM_STAT, BIOME_SOURCE)) BY_KEY.put(r.key(), r);
            }
            return BY_KEY.get(key);
        }
    }

    static {
        // The vanilla blocks and items register themselves when their classes load.
        for (String bootstrap : new String[] {"net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items", "net.minecraft.world.effect.MobEffects"}) {
            try {
                // Touching this class forces these classes to load, which registers their entries
                // here; in the game, filling the built-in registries is the bootstrap's job.
                Class.forName(bootstrap, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }
}
