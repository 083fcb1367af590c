// Stand-in for Minecraft's Enchantments: the vanilla enchantments the mod maps, registered under their ids.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

public final class Enchantments {
    private Enchantments() {}

    /**
     * Plain keeps the base costs and combines with any other enchantment, unlike Minecraft, where
     * sharpness excludes smite and infinity excludes mending.
     */
    private static final class Plain extends Enchantment {
        private final int max;

        Plain(Rarity rarity, EnchantmentCategory category, int max) { super(rarity, category, EquipmentSlot.values()); this.max = max; }

        @Override public int m_6586_() { return max; }
    }

    private static Enchantment register(String id, Enchantment enchantment) {
        BuiltInRegistries.f_256876_.register(new ResourceLocation("minecraft", id), enchantment);
        return enchantment;
    }

    public static final Enchantment f_44977_ = register("sharpness", new Plain(Enchantment.Rarity.COMMON, EnchantmentCategory.WEAPON, 5));
    public static final Enchantment f_44982_ = register("looting", new Plain(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, 3));
    public static final Enchantment f_44983_ = register("sweeping", new Plain(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, 3));
    /**
     * Minecraft files this and multishot under crossbow, not weapon.
     */
    public static final Enchantment f_44960_ = register("quick_charge", new Plain(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.WEAPON, 3));
    public static final Enchantment f_44959_ = register("multishot", new Plain(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, 1));
    public static final Enchantment f_44984_ = register("efficiency", new Plain(Enchantment.Rarity.COMMON, EnchantmentCategory.DIGGER, 5));
    /**
     * Minecraft files this and mending under breakable items, not digging tools.
     */
    public static final Enchantment f_44986_ = register("unbreaking", new Plain(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.DIGGER, 3));
    public static final Enchantment f_44962_ = register("mending", new Plain(Enchantment.Rarity.RARE, EnchantmentCategory.DIGGER, 1));
    public static final Enchantment f_44987_ = register("fortune", new Plain(Enchantment.Rarity.RARE, EnchantmentCategory.DIGGER, 3));
    /**
     * Minecraft files this and the next three under bow.
     */
    public static final Enchantment f_44988_ = register("power", new Plain(Enchantment.Rarity.COMMON, EnchantmentCategory.WEAPON, 5));
    public static final Enchantment f_44989_ = register("punch", new Plain(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, 2));
    public static final Enchantment f_44990_ = register("flame", new Plain(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, 1));
    public static final Enchantment f_44952_ = register("infinity", new Plain(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.WEAPON, 1));
}
