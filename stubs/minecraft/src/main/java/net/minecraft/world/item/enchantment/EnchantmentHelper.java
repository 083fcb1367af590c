// Stand-in for Minecraft's EnchantmentHelper: reading enchantment levels from stacks.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    /** The stack's enchantments with their levels. */
    public static java.util.Map<Enchantment, Integer> m_44831_(ItemStack stack) { return stack.m_41619_() ? new java.util.LinkedHashMap<>() : new java.util.LinkedHashMap<>(stack.getAllEnchantments()); }

    public static int m_44843_(Enchantment enchantment, ItemStack stack) { return stack.m_41619_() ? 0 : stack.getAllEnchantments().getOrDefault(enchantment, 0); }

    /**
     * Rolls enchantments for the stack at the cost: the enchantments that fit the item, each at the
     * highest level the cost reaches, one of them picked at random and, with luck, more.
     */
    public static java.util.List<EnchantmentInstance> m_220297_(net.minecraft.util.RandomSource random, ItemStack stack, int cost, boolean treasure) {
        java.util.List<EnchantmentInstance> result = new java.util.ArrayList<>();
        if (stack.getEnchantmentValue() <= 0) return result;
        java.util.List<EnchantmentInstance> available = new java.util.ArrayList<>();
        for (Enchantment enchantment : net.minecraft.core.registries.BuiltInRegistries.f_256876_) {
            if (!enchantment.canApplyAtEnchantingTable(stack)) continue;
            for (int level = enchantment.m_6586_(); level >= enchantment.m_44702_(); level--) {
                if (cost >= enchantment.m_6183_(level) && cost <= enchantment.m_6175_(level)) {
                    available.add(new EnchantmentInstance(enchantment, level));
                    break;
                }
            }
        }
        while (!available.isEmpty()) {
            EnchantmentInstance picked = available.remove(random.m_188503_(available.size()));
            result.add(picked);
            available.removeIf(other -> !other.f_44947_.m_44695_(picked.f_44947_));
            if (random.m_188503_(50) > cost) break;
            cost /= 2;
        }
        return result;
    }
}
