// Stand-in for Minecraft's AbstractVillager: a mob that trades.
package net.minecraft.world.entity.npc;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob {
    private Player tradingPlayer;
    protected MerchantOffers f_35261_;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }

    public MerchantOffers m_6616_() {
        // Leaves the new list empty, unlike Minecraft, which fills it with trades on first call.
        if (f_35261_ == null) f_35261_ = new MerchantOffers();
        return f_35261_;
    }

    public Player m_7962_() { return tradingPlayer; }
    public void m_7189_(Player player) { tradingPlayer = player; }
    public boolean m_35306_() { return tradingPlayer != null; }
    public Component m_5446_() { return m_7755_(); }
}
