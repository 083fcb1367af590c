// Stand-in for Minecraft's MobEffects: the vanilla effects, registered in vanilla order so their numeric ids (from 1) match.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class MobEffects {
    private MobEffects() {}

    private static MobEffect register(String id, MobEffectCategory category) {
        // Each effect here is a plain MobEffect with color 0 and no attribute modifiers. So none
        // ticks, heals, deals damage or counts as instant, and slowness or weakness changes no
        // attribute. In Minecraft each effect has its own color, and effects such as poison,
        // instant_health or slowness do these things.
        MobEffect effect = new MobEffect(category, 0) {};
        BuiltInRegistries.f_256974_.register(new ResourceLocation("minecraft", id), effect);
        return effect;
    }

    static { register("speed", MobEffectCategory.BENEFICIAL); }
    public static final MobEffect f_19597_ = register("slowness", MobEffectCategory.HARMFUL);
    static { register("haste", MobEffectCategory.BENEFICIAL); }
    static { register("mining_fatigue", MobEffectCategory.HARMFUL); }
    static { register("strength", MobEffectCategory.BENEFICIAL); }
    static { register("instant_health", MobEffectCategory.BENEFICIAL); }
    static { register("instant_damage", MobEffectCategory.HARMFUL); }
    static { register("jump_boost", MobEffectCategory.BENEFICIAL); }
    public static final MobEffect f_19604_ = register("nausea", MobEffectCategory.HARMFUL);
    static { register("regeneration", MobEffectCategory.BENEFICIAL); }
    static { register("resistance", MobEffectCategory.BENEFICIAL); }
    static { register("fire_resistance", MobEffectCategory.BENEFICIAL); }
    static { register("water_breathing", MobEffectCategory.BENEFICIAL); }
    static { register("invisibility", MobEffectCategory.BENEFICIAL); }
    static { register("blindness", MobEffectCategory.HARMFUL); }
    static { register("night_vision", MobEffectCategory.BENEFICIAL); }
    static { register("hunger", MobEffectCategory.HARMFUL); }
    public static final MobEffect f_19613_ = register("weakness", MobEffectCategory.HARMFUL);
    static { register("poison", MobEffectCategory.HARMFUL); }
    public static final MobEffect f_19615_ = register("wither", MobEffectCategory.HARMFUL);
    static { register("health_boost", MobEffectCategory.BENEFICIAL); }
    static { register("absorption", MobEffectCategory.BENEFICIAL); }
    static { register("saturation", MobEffectCategory.BENEFICIAL); }
    static { register("glowing", MobEffectCategory.HARMFUL); }
    static { register("levitation", MobEffectCategory.HARMFUL); }
    static { register("luck", MobEffectCategory.BENEFICIAL); }
    static { register("unluck", MobEffectCategory.HARMFUL); }
    static { register("slow_falling", MobEffectCategory.BENEFICIAL); }
    static { register("conduit_power", MobEffectCategory.BENEFICIAL); }
    static { register("dolphins_grace", MobEffectCategory.BENEFICIAL); }
    static { register("bad_omen", MobEffectCategory.HARMFUL); }
    static { register("hero_of_the_village", MobEffectCategory.BENEFICIAL); }
    static { register("darkness", MobEffectCategory.HARMFUL); }
}
