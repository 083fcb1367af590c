// Stand-in for Minecraft's AbstractArrow: a shot arrow with its owner, damage and flags.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Entity {
    private Entity owner;
    private double baseDamage = 2.0;
    private boolean critical;
    private boolean shotFromCrossbow;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    public Entity m_19749_() { return owner; }
    public void m_5602_(Entity owner) { this.owner = owner; }
    public void m_36781_(double damage) { baseDamage = damage; }
    public boolean m_36792_() { return critical; }
    public void m_36762_(boolean critical) { this.critical = critical; }
    public boolean m_36795_() { return shotFromCrossbow; }

    @Override protected void m_8097_() {}
    @Override protected void m_7378_(CompoundTag tag) { baseDamage = Double.parseDouble(tag.m_128441_("damage") ? tag.m_128461_("damage") : "2"); critical = tag.m_128471_("crit"); shotFromCrossbow = tag.m_128471_("ShotFromCrossbow"); }
    /**
     * Writes damage as a string, unlike Minecraft, which stores a double and also saves pickup and
     * pierce level.
     */
    @Override protected void m_7380_(CompoundTag tag) { tag.m_128359_("damage", Double.toString(baseDamage)); tag.m_128379_("crit", critical); tag.m_128379_("ShotFromCrossbow", shotFromCrossbow); }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return new ClientboundAddEntityPacket(this); }
}
