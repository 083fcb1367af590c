// Stand-in for Minecraft's Inventory: a player's 36 main, 4 armor and 1 offhand slots.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    public int f_35977_;
    public final Player f_35978_;
    private int changes;

    public Inventory(Player player) { this.f_35978_ = player; }

    private NonNullList<ItemStack> list(int slot) { return slot < 36 ? f_35974_ : slot < 40 ? f_35975_ : f_35976_; }
    private int index(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40; }


    @Override public int m_6643_() { return 41; }
    @Override public ItemStack m_8020_(int slot) { return slot >= 0 && slot < 41 ? list(slot).get(index(slot)) : ItemStack.f_41583_; }
    @Override public void m_6836_(int slot, ItemStack stack) { if (slot >= 0 && slot < 41) { list(slot).set(index(slot), stack); m_6596_(); } }
    @Override public ItemStack m_8016_(int slot) { ItemStack old = m_8020_(slot); m_6836_(slot, ItemStack.f_41583_); return old; }
    @Override public void m_6596_() { changes++; }
    @Override public void m_6211_() { f_35974_.clear(); f_35975_.clear(); f_35976_.clear(); }

    /** Merges into matching stacks, then fills empty main slots; true when the whole stack went in. */
    /** How many of the item the inventory holds. */
    public int m_18947_(net.minecraft.world.item.Item item) {
        int count = 0;
        for (int i = 0; i < m_6643_(); i++) if (m_8020_(i).m_150930_(item)) count += m_8020_(i).m_41613_();
        return count;
    }

    /**
     * Merges from slot 0 up, unlike Minecraft, which first tries the selected slot and the
     * offhand, puts a damaged stack whole into a free slot, and for a creative player with no room
     * empties the stack and returns true.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
            ItemStack held = f_35974_.get(i);
            if (!held.m_41619_() && ItemStack.m_150942_(held, stack) && held.m_41613_() < held.m_41741_()) {
                int moved = Math.min(stack.m_41613_(), held.m_41741_() - held.m_41613_());
                held.m_41764_(held.m_41613_() + moved);
                stack.m_41774_(moved);
            }
        }
        for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) { f_35974_.set(i, stack.m_41777_()); stack.m_41764_(0); }
        }
        m_6596_();
        return stack.m_41619_();
    }
}
