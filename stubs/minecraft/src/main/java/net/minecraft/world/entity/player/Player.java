// Stand-in for Minecraft's Player: the open container menu.
package net.minecraft.world.entity.player;

import net.minecraft.world.inventory.AbstractContainerMenu;

public class Player {
    /** The open menu, or null. */
    public AbstractContainerMenu f_36096_;

    /** Closes the open menu. */
    public void m_6915_() {
        f_36096_ = null;
    }
}
