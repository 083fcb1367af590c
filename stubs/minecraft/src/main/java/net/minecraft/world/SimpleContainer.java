// Stand-in for Minecraft's SimpleContainer: a container backed by a list.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final NonNullList<ItemStack> items;
    private int changes;

    public SimpleContainer(int size) { items = NonNullList.m_122780_(size, ItemStack.f_41583_); }

    @Override public int m_6643_() { return items.size(); }
    @Override public ItemStack m_8020_(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_; }
    @Override public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
        if (!stack.m_41619_() && stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }
    @Override public ItemStack m_8016_(int slot) { ItemStack old = items.get(slot); items.set(slot, ItemStack.f_41583_); return old; }
    /**
     * This stub only counts the change, while Minecraft's SimpleContainer tells each of its
     * registered listeners.
     */
    @Override public void m_6596_() { changes++; }
    @Override public void m_6211_() { items.clear(); m_6596_(); }
}
