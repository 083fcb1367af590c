// Stand-in for Minecraft's EnchantmentInstance: an enchantment at a level, as rolled for an item.
package net.minecraft.world.item.enchantment;

public class EnchantmentInstance {
    public final Enchantment f_44947_;
    public final int f_44948_;

    public EnchantmentInstance(Enchantment enchantment, int level) { this.f_44947_ = enchantment; this.f_44948_ = level; }
}
