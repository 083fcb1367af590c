// Stand-in for Forge's LivingEntityUseItemEvent: a living entity uses an item; Finish when the use completes.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class LivingEntityUseItemEvent extends LivingEvent {
    private final ItemStack item;
    private final int duration;

    protected LivingEntityUseItemEvent(LivingEntity entity, ItemStack item, int duration) { super(entity); this.item = item; this.duration = duration; }

    public ItemStack getItem() { return item; }
    /** The ticks of use left. */
    public int getDuration() { return duration; }

    public static class Finish extends LivingEntityUseItemEvent {
        private ItemStack result = ItemStack.f_41583_;

        public Finish(LivingEntity entity, ItemStack item, int duration) { super(entity, item, duration); }

        public Finish(LivingEntity entity, ItemStack item, int duration, ItemStack result) { super(entity, item, duration); this.result = result; }

        /**
         * Read-only here; Forge's Finish also has setResultStack for listeners to replace the
         * result.
         */
        public ItemStack getResultStack() { return result; }
    }
}
