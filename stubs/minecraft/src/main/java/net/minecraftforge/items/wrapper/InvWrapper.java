// Stand-in for Forge's InvWrapper: an item handler over a container.
package net.minecraftforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

public class InvWrapper implements IItemHandlerModifiable {
    private final Container inv;

    public InvWrapper(Container inv) { this.inv = inv; }

    @Override public int getSlots() { return inv.m_6643_(); }
    @Override public ItemStack getStackInSlot(int slot) { return inv.m_8020_(slot); }
    @Override public void setStackInSlot(int slot, ItemStack stack) { inv.m_6836_(slot, stack); }
    @Override public int getSlotLimit(int slot) { return inv.m_6893_(); }
    /**
     * Always true here, unlike Forge, which asks the container whether the slot may take the
     * stack; insertItem likewise skips that check.
     */
    @Override public boolean isItemValid(int slot, ItemStack stack) { return true; }

    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack held = inv.m_8020_(slot);
        int limit = Math.min(getSlotLimit(slot), stack.m_41741_());
        if (!held.m_41619_() && !ItemStack.m_150942_(held, stack)) return stack;
        int room = limit - held.m_41613_();
        if (room <= 0) return stack;
        int moved = Math.min(room, stack.m_41613_());
        if (!simulate) {
            ItemStack placed = stack.m_41777_();
            placed.m_41764_(held.m_41613_() + moved);
            inv.m_6836_(slot, placed);
            inv.m_6596_();
        }
        if (moved == stack.m_41613_()) return ItemStack.f_41583_;
        ItemStack rest = stack.m_41777_();
        rest.m_41764_(stack.m_41613_() - moved);
        return rest;
    }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack held = inv.m_8020_(slot);
        if (amount <= 0 || held.m_41619_()) return ItemStack.f_41583_;
        int taken = Math.min(amount, held.m_41613_());
        ItemStack out = held.m_41777_();
        out.m_41764_(taken);
        if (!simulate) {
            ItemStack left = held.m_41777_();
            left.m_41764_(held.m_41613_() - taken);
            inv.m_6836_(slot, left.m_41619_() ? ItemStack.f_41583_ : left);
            inv.m_6596_();
        }
        return out;
    }
}
