// Stand-in for Minecraft's BowItem: drawn while held, it shoots one arrow from the player's ammunition on release and wears by one.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.event.entity.player.ArrowNockEvent;

public class BowItem extends Item {
    public BowItem(Item.Properties properties) { super(properties); }

    @Override public int m_8105_(ItemStack stack) { return 72000; }

    /** How strongly a bow drawn for the ticks shoots, from 0 to 1 at a full second. */
    public static float m_40661_(int charge) {
        float f = charge / 20.0F;
        f = (f * f + f * 2.0F) / 3.0F;
        return Math.min(f, 1.0F);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack bow = player.m_21120_(hand);
        boolean hasAmmo = !player.m_6298_(bow).m_41619_();
        ArrowNockEvent nock = new ArrowNockEvent(player, bow, hand, level, hasAmmo);
        MinecraftForge.EVENT_BUS.post(nock);
        if (nock.getAction() != null) return nock.getAction();
        if (!player.m_150110_().f_35937_ && !hasAmmo) return InteractionResultHolder.m_19100_(bow);
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(bow);
    }

    @Override
    public void m_5551_(ItemStack bow, Level level, LivingEntity living, int timeLeft) {
        if (!(living instanceof Player player)) return;
        // Unlike Minecraft, the infinity enchantment is not counted, so only creative mode saves
        // ammunition.
        boolean infinite = player.m_150110_().f_35937_;
        ItemStack ammo = player.m_6298_(bow);
        ArrowLooseEvent loose = new ArrowLooseEvent(player, bow, level, m_8105_(bow) - timeLeft, !ammo.m_41619_() || infinite);
        MinecraftForge.EVENT_BUS.post(loose);
        if (loose.isCanceled() || loose.getCharge() < 0) return;
        if (ammo.m_41619_() && !infinite) return;
        float power = m_40661_(loose.getCharge());
        if (power < 0.1F) return;
        if (!level.f_46443_) {
            // Unlike Minecraft, the arrow always has the plain type, gets no velocity from the
            // player's rotation and power, and bow enchantments are not applied.
            Arrow arrow = new Arrow(level, player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.85, player.m_20189_());
            arrow.m_5602_(player);
            arrow.m_36762_(power == 1.0F);
            level.m_7967_(arrow);
            bow.m_41622_(1, player, user -> user.m_21190_(player.m_7655_()));
        }
        if (!infinite && !ammo.m_41619_()) {
            ammo.m_41774_(1);
        }
    }
}
