// Stand-in for Minecraft's DamageSources: makes damage sources of the level's damage types.
package net.minecraft.world.damagesource;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final RegistryAccess registries;

    public DamageSources(RegistryAccess registries) { this.registries = registries; }

    public DamageSource m_269079_(ResourceKey<DamageType> type, Entity direct, Entity causing) {
        return new DamageSource(registries.m_175515_(Registries.f_268580_).m_246971_(type), direct, causing);
    }

    /** Damage a player deals by hitting. */
    public DamageSource m_269075_(Player player) { return m_269079_(DamageTypes.f_268464_, player, player); }

    public DamageSource m_269264_() { return m_269079_(DamageTypes.f_268433_, null, null); }
}
