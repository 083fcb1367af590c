// Stand-in for Minecraft's AbstractContainerMenu: a menu's slots, carried stack and container id.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    /** The container id. */
    public final int f_38840_;
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    private int stateId;

    protected AbstractContainerMenu(int containerId) { this(null, containerId); }

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) { this.menuType = menuType; this.f_38840_ = containerId; }

    public MenuType<?> m_6772_() { return menuType; }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        lastSlots.add(ItemStack.f_41583_);
        return slot;
    }

    public Slot m_38853_(int index) { return f_38839_.get(index); }

    /** A container of the menu changed; menus that work on their contents override this. */
    public void m_6199_(net.minecraft.world.Container container) {}

    public ItemStack m_142621_() { return carried; }
    public void m_142503_(ItemStack stack) { carried = stack; }
    public int m_182424_() { return stateId; }

    public abstract boolean m_6875_(Player player);

    public ItemStack m_7648_(Player player, int slot) { return ItemStack.f_41583_; }

    /** A click on a slot; the base menu moves stacks between the slot and the carried stack. */
    public void m_150399_(int slot, int button, ClickType click, Player player) {
        if (slot < 0 || slot >= f_38839_.size()) return;
        Slot target = f_38839_.get(slot);
        ItemStack held = target.m_7993_();
        target.m_5852_(carried);
        carried = held;
    }

    public boolean m_6366_(Player player, int id) { return false; }

    public void m_6877_(Player player) { carried = ItemStack.f_41583_; }

    /** Records the slots' current stacks as the last sent state; the stand-in has no client to send to. */
    public void m_38946_() {
        for (int i = 0; i < f_38839_.size(); i++) lastSlots.set(i, f_38839_.get(i).m_7993_().m_41777_());
    }

    public void m_150429_() { stateId++; m_38946_(); }

    public void m_182410_(int stateId, List<ItemStack> stacks, ItemStack carried) {
        for (int i = 0; i < stacks.size() && i < f_38839_.size(); i++) f_38839_.get(i).m_5852_(stacks.get(i));
        this.carried = carried;
        this.stateId = stateId;
    }

    public void m_182406_(int slot, int stateId, ItemStack stack) {
        if (slot >= 0 && slot < f_38839_.size()) f_38839_.get(slot).m_5852_(stack);
        this.stateId = stateId;
    }

}
