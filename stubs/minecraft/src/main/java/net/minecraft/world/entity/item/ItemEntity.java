// Stand-in for Minecraft's ItemEntity: a dropped stack with its age and pickup delay.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final int INFINITE_PICKUP_DELAY = Short.MAX_VALUE;
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    /** Forge: the age at which the item despawns. */
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        item = stack;
        lifespan = stack.m_41619_() ? 6000 : stack.m_41720_().getEntityLifespan(stack, level);
    }

    public ItemStack m_32055_() { return item; }
    public void m_32045_(ItemStack stack) { item = stack; }
    public int m_32059_() { return age; }
    public void m_32060_() { pickupDelay = 10; }
    public void m_32061_() { pickupDelay = 0; }
    public void m_32062_() { pickupDelay = INFINITE_PICKUP_DELAY; }
    public void m_32010_(int ticks) { pickupDelay = ticks; }

    @Override public void m_8119_() {
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        if (age != Short.MIN_VALUE) age++;
        if (!m_9236_().f_46443_ && age >= lifespan) m_146870_();
    }

    @Override protected void m_8097_() {}
    @Override protected void m_7378_(CompoundTag tag) { age = tag.m_128448_("Age"); pickupDelay = tag.m_128448_("PickupDelay"); lifespan = tag.m_128441_("Lifespan") ? tag.m_128451_("Lifespan") : 6000; item = ItemStack.m_41712_(tag.m_128469_("Item")); }
    @Override protected void m_7380_(CompoundTag tag) { tag.m_128376_("Age", (short) age); tag.m_128376_("PickupDelay", (short) pickupDelay); tag.m_128405_("Lifespan", lifespan); if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag())); }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return new ClientboundAddEntityPacket(this); }
}
