// Stand-in for Minecraft's ExperienceOrb: an orb worth some experience.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }


    @Override protected void m_8097_() {}
    @Override protected void m_7378_(CompoundTag tag) { value = tag.m_128448_("Value"); }
    /**
     * This stub saves only the value, unlike Minecraft, which also saves the orb's health and age.
     */
    @Override protected void m_7380_(CompoundTag tag) { tag.m_128376_("Value", (short) value); }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return new ClientboundAddEntityPacket(this); }
}
