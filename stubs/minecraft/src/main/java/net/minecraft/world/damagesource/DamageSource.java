// Stand-in for Minecraft's DamageSource: a damage of one type, with the entity that dealt it and its cause.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity direct;
    private final Entity causing;

    public DamageSource(Holder<DamageType> type, Entity direct, Entity causing) { this.type = type; this.direct = direct; this.causing = causing; }

    /** The message id of the type. */
    public String m_19385_() { return type.m_203334_().f_268677_(); }

    public Entity m_7640_() { return direct; }

    public Entity m_7639_() { return causing; }

    public boolean m_276093_(ResourceKey<DamageType> key) { return type.m_203543_().map(k -> k.equals(key)).orElse(false); }

    public boolean m_269533_(TagKey<DamageType> tag) { return type.m_203656_(tag); }
}
