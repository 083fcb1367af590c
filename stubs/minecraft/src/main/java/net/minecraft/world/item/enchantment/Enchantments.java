// Stand-in for Minecraft's Enchantments, with the members the mod calls.
package net.minecraft.world.item.enchantment;

public class Enchantments {
}
