// Stand-in for Minecraft's Enchantment, with the members the mod calls.
package net.minecraft.world.item.enchantment;

public abstract class Enchantment {
}
