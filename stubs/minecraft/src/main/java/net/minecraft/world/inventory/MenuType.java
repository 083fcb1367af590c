// Stand-in for Minecraft's MenuType: makes client menus of one kind.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T m_39994_(int id, Inventory inventory);
    }

    private final MenuSupplier<T> constructor;

    /**
     * Minecraft's constructor also takes a feature flag set.
     */
    public MenuType(MenuSupplier<T> constructor) { this.constructor = constructor; }

    public T m_39985_(int id, Inventory inventory) { return constructor.m_39994_(id, inventory); }
}
