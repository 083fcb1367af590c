// Stand-in for Minecraft's DamageTypeTags: the damagetype tags the mod checks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private DamageTypeTags() {}

    private static TagKey<DamageType> tag(String path) { return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", path)); }

    public static final TagKey<DamageType> f_268415_ = tag("is_fire");
    public static final TagKey<DamageType> f_268437_ = tag("is_projectile");
    public static final TagKey<DamageType> f_268490_ = tag("is_explosion");
    public static final TagKey<DamageType> f_268524_ = tag("bypasses_armor");
    public static final TagKey<DamageType> f_268738_ = tag("bypasses_invulnerability");
    public static final TagKey<DamageType> f_268745_ = tag("is_fall");
}
