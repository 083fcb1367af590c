// Stand-in for Minecraft's ItemUtils: swapping one used item for its filled result.
package net.minecraft.world.item;

import net.minecraft.world.entity.player.Player;

public final class ItemUtils {
    private ItemUtils() {}

    /** Creative players keep the empty item and get the result once; others use one empty item up. */
    public static ItemStack m_41813_(ItemStack empty, Player player, ItemStack filled) {
        boolean creative = player.m_150110_().f_35937_;
        if (creative) {
            boolean has = false;
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) if (ItemStack.m_150942_(player.m_150109_().m_8020_(i), filled)) has = true;
            if (!has) player.m_150109_().m_36054_(filled.m_41777_());
            return empty;
        }
        empty.m_41774_(1);
        if (empty.m_41619_()) return filled;
        if (!player.m_150109_().m_36054_(filled.m_41777_())) {
            // A full inventory drops nothing here; the stand-in has no drop without a level to spawn into.
            return empty;
        }
        return empty;
    }
}
