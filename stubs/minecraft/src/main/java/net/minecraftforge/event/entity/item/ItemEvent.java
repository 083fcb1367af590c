// Stand-in for Forge's ItemEvent: an event about a dropped item entity.
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.entity.EntityEvent;

public class ItemEvent extends EntityEvent {
    public ItemEvent(ItemEntity entity) { super(entity); }

    @Override public ItemEntity getEntity() { return (ItemEntity) super.getEntity(); }
}
