// Stand-in for Minecraft's Mob: a living entity that can have a target.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    private boolean noAi, persistent;

    public LivingEntity m_5448_() { return target; }

    public void m_21557_(boolean value) { noAi = value; }
    public boolean m_21525_() { return noAi; }

    /** Keeps the mob from despawning. */
    public void m_21530_() { persistent = true; }
    public boolean m_21532_() { return persistent; }

    public void m_6710_(LivingEntity target) { this.target = target; }

    /** A player uses a hand on the mob; a plain mob does nothing with it. */
    protected net.minecraft.world.InteractionResult m_6071_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResult.PASS; }
}
