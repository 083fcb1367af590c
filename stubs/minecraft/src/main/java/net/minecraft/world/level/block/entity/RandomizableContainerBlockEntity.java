// Stand-in for Minecraft's RandomizableContainerBlockEntity: a container block entity that may hold a pending loot table.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class RandomizableContainerBlockEntity extends BlockEntity implements Container {
    protected ResourceLocation f_59605_;
    private final NonNullList<ItemStack> items;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        items = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    @Override public int m_6643_() { return items.size(); }
    /**
     * Reading a slot does not fill the container from a pending loot table here; Minecraft's
     * unpacks the loot table first.
     */
    @Override public ItemStack m_8020_(int slot) { return items.get(slot); }
    @Override public void m_6836_(int slot, ItemStack stack) { items.set(slot, stack); m_6596_(); }
    @Override public ItemStack m_8016_(int slot) { ItemStack old = items.get(slot); items.set(slot, ItemStack.f_41583_); return old; }
    @Override public void m_6211_() { items.clear(); }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Items are loaded even when a loot table is set; Minecraft skips them in that case.
        f_59605_ = tag.m_128441_("LootTable") ? ResourceLocation.m_135820_(tag.m_128461_("LootTable")) : null;
        items.clear();
        for (var t : tag.m_128437_("Items", 10)) {
            CompoundTag c = (CompoundTag) t;
            int slot = c.m_128451_("Slot");
            if (slot >= 0 && slot < items.size()) items.set(slot, ItemStack.m_41712_(c));
        }
    }

    @Override protected void m_183515_(CompoundTag tag) {
        if (f_59605_ != null) tag.m_128359_("LootTable", f_59605_.toString());
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).m_41619_()) continue;
            CompoundTag c = items.get(i).m_41739_(new CompoundTag());
            c.m_128405_("Slot", i);
            list.add(c);
        }
        tag.m_128365_("Items", list);
    }
}
