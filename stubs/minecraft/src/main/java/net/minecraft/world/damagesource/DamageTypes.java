// Stand-in for Minecraft's DamageTypes: the keys of the damage types the mod uses.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypes {
    private DamageTypes() {}

    private static ResourceKey<DamageType> key(String path) { return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", path)); }

    public static final ResourceKey<DamageType> f_268425_ = key("thrown");
    public static final ResourceKey<DamageType> f_268433_ = key("generic");
    public static final ResourceKey<DamageType> f_268440_ = key("thorns");
    public static final ResourceKey<DamageType> f_268441_ = key("starve");
    public static final ResourceKey<DamageType> f_268448_ = key("player_explosion");
    public static final ResourceKey<DamageType> f_268464_ = key("player_attack");
    public static final ResourceKey<DamageType> f_268468_ = key("on_fire");
    public static final ResourceKey<DamageType> f_268493_ = key("wither");
    public static final ResourceKey<DamageType> f_268515_ = key("magic");
    public static final ResourceKey<DamageType> f_268526_ = key("falling_anvil");
    public static final ResourceKey<DamageType> f_268530_ = key("indirect_magic");
    public static final ResourceKey<DamageType> f_268546_ = key("lava");
    public static final ResourceKey<DamageType> f_268565_ = key("explosion");
    public static final ResourceKey<DamageType> f_268566_ = key("mob_attack");
    public static final ResourceKey<DamageType> f_268585_ = key("cactus");
    public static final ResourceKey<DamageType> f_268612_ = key("in_wall");
    public static final ResourceKey<DamageType> f_268631_ = key("in_fire");
    public static final ResourceKey<DamageType> f_268659_ = key("falling_block");
    public static final ResourceKey<DamageType> f_268671_ = key("fall");
    public static final ResourceKey<DamageType> f_268684_ = key("fireball");
    public static final ResourceKey<DamageType> f_268722_ = key("drown");
    /**
     * The path here is fell_out_of_world, but Minecraft registers this damage type as
     * out_of_world, so this key names a type the real registry lacks.
     */
    public static final ResourceKey<DamageType> f_268724_ = key("fell_out_of_world");
    public static final ResourceKey<DamageType> f_268739_ = key("arrow");
}
