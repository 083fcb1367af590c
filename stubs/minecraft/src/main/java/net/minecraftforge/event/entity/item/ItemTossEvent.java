// Stand-in for Forge's ItemTossEvent: a player threw an item.
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public class ItemTossEvent extends ItemEvent {
    private final Player player;

    public ItemTossEvent(ItemEntity entity, Player player) { super(entity); this.player = player; }

    public Player getPlayer() { return player; }
}
