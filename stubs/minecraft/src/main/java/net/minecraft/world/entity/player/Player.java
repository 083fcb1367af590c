// Stand-in for Minecraft's Player, with the members the mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class Player extends LivingEntity {
    private final Abilities abilities = new Abilities();
    /** The open menu, or null. */
    public AbstractContainerMenu f_36096_;

    public Abilities m_150110_() { return abilities; }

    public abstract boolean m_5833_();

    /** Tells the client the abilities changed; the stand-in has no client to tell. */
    public void m_6885_() {}

    /** Closes the open menu. */
    public void m_6915_() {
        f_36096_ = null;
    }
}
