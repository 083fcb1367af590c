// Stand-in for Minecraft's Animal: a breedable mob with love time.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    public int m_27591_() { return inLove; }
    public boolean m_27593_() { return inLove > 0; }
    /**
     * Ignores the player; Minecraft keeps it as the love cause.
     */
    public void m_27595_(Player player) { inLove = 600; }
}
