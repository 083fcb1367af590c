// Stand-in for Minecraft's EnchantmentHelper: reading enchantment levels from stacks.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    public static int m_44843_(Enchantment enchantment, ItemStack stack) { return stack.m_41619_() ? 0 : stack.getAllEnchantments().getOrDefault(enchantment, 0); }
}
