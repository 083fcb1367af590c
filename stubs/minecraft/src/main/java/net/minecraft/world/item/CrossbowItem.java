// Stand-in for Minecraft's CrossbowItem: drawn until charged, it keeps its loaded arrows in its tag and shoots them on the next use.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;

public class CrossbowItem extends Item {
    public CrossbowItem(Item.Properties properties) { super(properties); }

    /** Whether the crossbow holds loaded arrows. */
    public static boolean m_40932_(ItemStack crossbow) {
        CompoundTag tag = crossbow.m_41783_();
        return tag != null && tag.m_128471_("Charged");
    }

    public static void m_40884_(ItemStack crossbow, boolean charged) { crossbow.m_41784_().m_128379_("Charged", charged); }

    /** Ticks of drawing a load takes: 25, five fewer per level of quick charge. */
    public static int m_40939_(ItemStack crossbow) {
        int quick = EnchantmentHelper.m_44843_(Enchantments.f_44960_, crossbow);
        return quick == 0 ? 25 : 25 - 5 * quick;
    }

    @Override public int m_8105_(ItemStack stack) { return m_40939_(stack) + 3; }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack crossbow = player.m_21120_(hand);
        if (m_40932_(crossbow)) {
            if (!level.f_46443_) {
                ListTag loaded = crossbow.m_41784_().m_128437_("ChargedProjectiles", 10);
                for (int i = 0; i < loaded.size(); i++) {
                    // Unlike Minecraft, the stored items are not read: each entry becomes a plain
                    // arrow with no velocity or spread.
                    Arrow arrow = new Arrow(level, player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.85, player.m_20189_());
                    arrow.m_5602_(player);
                    level.m_7967_(arrow);
                }
                crossbow.m_41622_(loaded.size(), player, user -> user.m_21190_(hand));
            }
            crossbow.m_41784_().m_128473_("ChargedProjectiles");
            m_40884_(crossbow, false);
            return InteractionResultHolder.m_19096_(crossbow);
        }
        if (player.m_6298_(crossbow).m_41619_()) return InteractionResultHolder.m_19100_(crossbow);
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(crossbow);
    }

    /** Released after a full charge: one arrow (three with multishot) is loaded from the ammunition. */
    @Override
    public void m_5551_(ItemStack crossbow, Level level, LivingEntity living, int timeLeft) {
        if (!(living instanceof Player player) || m_40932_(crossbow)) return;
        if (m_8105_(crossbow) - timeLeft < m_40939_(crossbow)) return;
        ItemStack ammo = player.m_6298_(crossbow);
        if (ammo.m_41619_()) return;
        int shots = EnchantmentHelper.m_44843_(Enchantments.f_44959_, crossbow) > 0 ? 3 : 1;
        ListTag loaded = new ListTag();
        for (int i = 0; i < shots; i++) {
            ItemStack one = ammo.m_41777_();
            one.m_41764_(1);
            loaded.add(one.m_41739_(new CompoundTag()));
        }
        if (!player.m_150110_().f_35937_) ammo.m_41774_(1);
        crossbow.m_41784_().m_128365_("ChargedProjectiles", loaded);
        m_40884_(crossbow, true);
    }
}
