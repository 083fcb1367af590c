// Stand-in for Minecraft's EnchantmentCategory, with the members the mod calls.
package net.minecraft.world.item.enchantment;

public enum EnchantmentCategory {
}
