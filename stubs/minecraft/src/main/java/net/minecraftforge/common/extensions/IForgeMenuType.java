// Stand-in for Forge's IForgeMenuType: menu types whose client menu reads extra data.
package net.minecraftforge.common.extensions;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.network.IContainerFactory;

public interface IForgeMenuType<T> {
    T create(int windowId, Inventory playerInv, FriendlyByteBuf extraData);

    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        // Forge returns a plain MenuType on the factory; this stub returns its own MenuType
        // subclass.
        return new ForgeMenuType<>(factory);
    }

    final class ForgeMenuType<T extends AbstractContainerMenu> extends MenuType<T> implements IForgeMenuType<T> {
        private final IContainerFactory<T> factory;

        ForgeMenuType(IContainerFactory<T> factory) { super(factory); this.factory = factory; }

        @Override public T create(int windowId, Inventory playerInv, FriendlyByteBuf extraData) { return factory.create(windowId, playerInv, extraData); }
    }
}
