// Stand-in for Minecraft's Villager: a trading mob with a profession, level and experience.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData data = new VillagerData(VillagerProfession.f_35596_, 1);
    private int xp;

    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }

    public VillagerData m_7141_() { return data; }
    public void m_34375_(VillagerData data) { this.data = data; }
    public int m_7809_() { return xp; }
    public void m_35546_(int xp) { this.xp = xp; }
    /** Drops the offers so they are made again for the current profession. */
    public void m_35510_() { f_35261_ = null; }

    /** A player uses a hand on the villager: an adult with offers that trades with no one starts trading with the player. */
    @Override protected net.minecraft.world.InteractionResult m_6071_(Player player, net.minecraft.world.InteractionHand hand) {
        if (m_6162_() || m_35306_() || m_6616_().isEmpty()) return net.minecraft.world.InteractionResult.PASS;
        m_7189_(player);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }
}
