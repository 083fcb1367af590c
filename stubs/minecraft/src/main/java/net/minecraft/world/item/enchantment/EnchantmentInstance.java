// Stand-in for Minecraft's EnchantmentInstance, with the members the mod calls.
package net.minecraft.world.item.enchantment;

public class EnchantmentInstance {
}
