// Stand-in for Minecraft's GrindstoneMenu: two input slots and a result that is the input with its enchantments ground off, then the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class GrindstoneMenu extends AbstractContainerMenu {
    private final SimpleContainer inputs = new SimpleContainer(2);
    private final SimpleContainer result = new SimpleContainer(1);

    public GrindstoneMenu(int id, Inventory inventory) {
        super(id);
        m_38897_(new Slot(inputs, 0, 49, 19));
        m_38897_(new Slot(inputs, 1, 49, 40));
        m_38897_(new Slot(result, 0, 129, 34));
        for (int i = 0; i < inventory.m_6643_(); i++) m_38897_(new Slot(inventory, i, 0, 0));
    }

    /** One input alone gives a single copy of it without enchantments; two inputs or none give nothing. */
    @Override public void m_6199_(Container container) {
        if (container != inputs) return;
        ItemStack top = inputs.m_8020_(0), bottom = inputs.m_8020_(1);
        ItemStack input = top.m_41619_() ? bottom : bottom.m_41619_() ? top : ItemStack.f_41583_;
        if (input.m_41619_()) {
            result.m_6836_(0, ItemStack.f_41583_);
            return;
        }
        ItemStack ground = input.m_41777_();
        ground.m_41764_(1);
        ground.m_41749_("Enchantments");
        ground.m_41749_("StoredEnchantments");
        result.m_6836_(0, ground);
    }

    @Override public boolean m_6875_(Player player) { return true; }
}
