// Stand-in for Forge's ForgeHooks: the game's calls into Forge events.
package net.minecraftforge.common;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.item.ItemTossEvent;

public class ForgeHooks {
    private ForgeHooks() {}

    /**
     * A player throws the stack: it is dropped in front of the player and listeners of the toss
     * may cancel it; the dropped entity is added to the level and returned, or null.
     */
    public static ItemEntity onPlayerTossEvent(Player player, ItemStack item, boolean includeName) {
        if (item.m_41619_()) return null;
        ItemEntity drop = new ItemEntity(player.m_9236_(), player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.85 - 0.3, player.m_20189_(), item);
        drop.m_32010_(40);
        ItemTossEvent event = new ItemTossEvent(drop, player);
        if (MinecraftForge.EVENT_BUS.post(event)) return null;
        player.m_9236_().m_7967_(event.getEntity());
        return event.getEntity();
    }
}
