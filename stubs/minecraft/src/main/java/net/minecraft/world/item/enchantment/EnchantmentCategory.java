// Stand-in for Minecraft's EnchantmentCategory with Forge's create: which items an enchantment fits.
package net.minecraft.world.item.enchantment;

import java.util.function.Predicate;
import net.minecraft.world.item.Item;

public final class EnchantmentCategory {
    /**
     * This and DIGGER fit no item here; in Minecraft, WEAPON fits swords and DIGGER fits digging
     * tools.
     */
    public static final EnchantmentCategory WEAPON = new EnchantmentCategory("WEAPON", item -> false);
    public static final EnchantmentCategory DIGGER = new EnchantmentCategory("DIGGER", item -> false);

    private final String name;
    private final Predicate<Item> test;

    private EnchantmentCategory(String name, Predicate<Item> test) { this.name = name; this.test = test; }

    public static EnchantmentCategory create(String name, Predicate<Item> test) { return new EnchantmentCategory(name, test); }

    public boolean m_7454_(Item item) { return test.test(item); }

    @Override public String toString() { return name; }
}
