// Stand-in for Minecraft's AbstractContainerMenu: a menu with its container id.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    /** The container id. */
    public final int f_38840_;

    protected AbstractContainerMenu(int containerId) {
        f_38840_ = containerId;
    }
}
