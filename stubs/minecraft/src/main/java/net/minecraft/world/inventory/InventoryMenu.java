// Stand-in for Minecraft's InventoryMenu: the player's own inventory menu.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    public static final net.minecraft.resources.ResourceLocation f_39692_ = new net.minecraft.resources.ResourceLocation("minecraft", "textures/atlas/blocks.png");

    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean local, Player owner) {
        super(null, 0);
        this.owner = owner;
        // Unlike Minecraft, no crafting, result or armor slots come before the inventory slots.
        for (int i = 0; i < inventory.m_6643_(); i++) m_38897_(new Slot(inventory, i, 0, 0));
    }

    @Override public boolean m_6875_(Player player) { return player == owner; }
}
