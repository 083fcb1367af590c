// Stand-in for Minecraft's DamageEnchantment: the extra-damage weapon enchantments.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.EquipmentSlot;

public class DamageEnchantment extends Enchantment {
    public DamageEnchantment(Rarity rarity, EquipmentSlot... slots) { super(rarity, EnchantmentCategory.WEAPON, slots); }

    @Override public int m_6586_() { return 5; }
}
