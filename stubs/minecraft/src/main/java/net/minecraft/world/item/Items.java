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

    /**
     * Air is a plain item here, not Minecraft's own air item class.
     */
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_42422_ = register("wooden_pickaxe", new PickaxeItem(new Item.Properties().m_41503_(59)));
    public static final Item f_42427_ = register("stone_pickaxe", new PickaxeItem(new Item.Properties().m_41503_(131)));
    public static final Item f_42385_ = register("iron_pickaxe", new PickaxeItem(new Item.Properties().m_41503_(250)));
    public static final Item f_42432_ = register("golden_pickaxe", new PickaxeItem(new Item.Properties().m_41503_(32)));
    public static final Item f_42390_ = register("diamond_pickaxe", new PickaxeItem(new Item.Properties().m_41503_(1561)));
    /**
     * The shovel, axes, swords, shield and armour are plain items here, not the tool, weapon,
     * shield and armour classes they are in Minecraft, so whatever those classes add is absent.
     */
    public static final Item f_42384_ = register("iron_shovel", new Item(new Item.Properties().m_41503_(250)));
    public static final Item f_42386_ = register("iron_axe", new Item(new Item.Properties().m_41503_(250)));
    public static final Item f_42446_ = register("bucket", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42589_ = register("potion", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42736_ = register("splash_potion", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42411_ = register("bow", new BowItem(new Item.Properties().m_41503_(384)));
    public static final Item f_42412_ = register("arrow", new ArrowItem(new Item.Properties()));
    /**
     * No netherite item is made fire resistant here, as it is in Minecraft.
     */
    public static final Item f_42395_ = register("netherite_pickaxe", new PickaxeItem(new Item.Properties().m_41503_(2031)));
    public static final Item f_42396_ = register("netherite_axe", new Item(new Item.Properties().m_41503_(2031)));
    public static final Item f_42398_ = register("stick", new Item(new Item.Properties()));
    public static final Item f_42717_ = register("crossbow", new CrossbowItem(new Item.Properties().m_41503_(465)));
    public static final Item f_42740_ = register("shield", new Item(new Item.Properties().m_41503_(336)));
    public static final Item f_42383_ = register("iron_sword", new Item(new Item.Properties().m_41503_(250)));
    public static final Item f_42413_ = register("coal", new Item(new Item.Properties()));
    public static final Item f_42415_ = register("diamond", new Item(new Item.Properties()));
    public static final Item f_42418_ = register("netherite_ingot", new Item(new Item.Properties()));
    public static final Item f_42447_ = register("water_bucket", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42594_ = register("cobblestone", new Item(new Item.Properties()));
    public static final Item f_42690_ = register("enchanted_book", new EnchantedBookItem(new Item.Properties().m_41487_(1)));
    public static final Item f_42404_ = register("wheat_seeds", new Item(new Item.Properties()));
    public static final Item f_42468_ = register("iron_helmet", new Item(new Item.Properties().m_41503_(165)));
    public static final Item f_42647_ = register("oak_planks", new Item(new Item.Properties()));
    public static final Item f_42329_ = register("dirt", new Item(new Item.Properties()));
    public static final Item f_42402_ = register("feather", new Item(new Item.Properties()));
    public static final Item f_42393_ = register("netherite_sword", new Item(new Item.Properties().m_41503_(2031)));
    public static final Item f_42787_ = register("honey_bottle", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_151052_ = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item f_42473_ = register("diamond_chestplate", new Item(new Item.Properties().m_41503_(528)));
    public static final Item f_41994_ = register("smooth_stone", new Item(new Item.Properties()));
    public static final Item f_42416_ = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item f_42417_ = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item f_42472_ = register("diamond_helmet", new Item(new Item.Properties().m_41503_(363)));
    public static final Item f_42475_ = register("diamond_boots", new Item(new Item.Properties().m_41503_(429)));
    public static final Item f_41905_ = register("flint", new Item(new Item.Properties()));
    public static final Item f_41934_ = register("blue_wool", new Item(new Item.Properties()));
    public static final Item f_42455_ = register("milk_bucket", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42583_ = register("glass_bottle", new Item(new Item.Properties()));
}
