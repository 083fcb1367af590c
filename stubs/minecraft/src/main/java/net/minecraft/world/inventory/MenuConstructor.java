// Stand-in for Minecraft's MenuConstructor: makes a menu for a window id and player.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface MenuConstructor {
    AbstractContainerMenu m_39953_(int id, Inventory inventory, Player player);
}
