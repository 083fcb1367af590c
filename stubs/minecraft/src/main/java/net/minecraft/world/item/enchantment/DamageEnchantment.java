// Stand-in for Minecraft's DamageEnchantment, with the members the mod calls.
package net.minecraft.world.item.enchantment;

public class DamageEnchantment extends Enchantment {
}
