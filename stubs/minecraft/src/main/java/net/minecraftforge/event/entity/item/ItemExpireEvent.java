// Stand-in for Forge's ItemExpireEvent: a dropped item reached its lifespan; cancelling with extra life keeps it.
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;

public class ItemExpireEvent extends ItemEvent {
    private int extraLife;

    public ItemExpireEvent(ItemEntity entity, int extraLife) { super(entity); this.extraLife = extraLife; }

    public int getExtraLife() { return extraLife; }
    public void setExtraLife(int extraLife) { this.extraLife = extraLife; }
}
