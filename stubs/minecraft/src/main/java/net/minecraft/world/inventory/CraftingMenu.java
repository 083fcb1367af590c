// Stand-in for Minecraft's CraftingMenu: a crafting table's menu, result slot 0, the 3x3 grid in slots 1 to 9, then the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class CraftingMenu extends AbstractContainerMenu {
    private final SimpleContainer result = new SimpleContainer(1);
    private final SimpleContainer grid = new SimpleContainer(9);

    public CraftingMenu(int id, Inventory inventory) {
        super(id);
        m_38897_(new Slot(result, 0, 124, 35));
        for (int i = 0; i < 9; i++) m_38897_(new Slot(grid, i, 30 + i % 3 * 18, 17 + i / 3 * 18));
        for (int i = 0; i < inventory.m_6643_(); i++) m_38897_(new Slot(inventory, i, 0, 0));
    }

    @Override public boolean m_6875_(Player player) { return true; }
}
