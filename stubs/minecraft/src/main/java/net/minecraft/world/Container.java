// Stand-in for Minecraft's Container: a fixed number of item slots.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int m_6643_();

    ItemStack m_8020_(int slot);

    void m_6836_(int slot, ItemStack stack);

    ItemStack m_8016_(int slot);

    void m_6596_();

    void m_6211_();

    default int m_6893_() { return 64; }

    /** How many of the item the container holds in all. */
    default int m_18947_(net.minecraft.world.item.Item item) {
        int total = 0;
        for (int slot = 0; slot < m_6643_(); slot++) {
            net.minecraft.world.item.ItemStack stack = m_8020_(slot);
            if (stack.m_41720_() == item) total += stack.m_41613_();
        }
        return total;
    }
}
