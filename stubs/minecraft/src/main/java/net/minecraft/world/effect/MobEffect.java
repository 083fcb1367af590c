// Stand-in for Minecraft's MobEffect: a status effect with its attribute modifiers and ticking.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Attribute, AttributeModifier> modifiers = new LinkedHashMap<>();

    protected MobEffect(MobEffectCategory category, int color) { this.category = category; this.color = color; }

    /** The effect with a numeric id; vanilla ids count from 1 in registration order. */
    public static MobEffect m_19453_(int id) { return BuiltInRegistries.f_256974_.m_7942_(id - 1); }

    public static int m_19459_(MobEffect effect) { int index = BuiltInRegistries.f_256974_.m_7447_(effect); return index < 0 ? 0 : index + 1; }

    public MobEffect m_19472_(Attribute attribute, String id, double amount, AttributeModifier.Operation operation) {
        modifiers.put(attribute, new AttributeModifier(UUID.fromString(id), this::m_19481_, amount, operation));
        return this;
    }

    public Map<Attribute, AttributeModifier> m_19485_() { return modifiers; }

    public double m_7048_(int amplifier, AttributeModifier modifier) { return modifier.m_22218_() * (amplifier + 1); }

    public net.minecraft.network.chat.Component m_19482_() { return net.minecraft.network.chat.Component.m_237115_(m_19481_()); }

    /**
     * An unregistered effect gives effect.unknown here, while Minecraft names it with a
     * description id ending in unregistered_sadface.
     */
    public String m_19481_() {
        ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(this);
        return id == null ? "effect.unknown" : "effect." + id.m_135827_() + "." + id.m_135815_();
    }

    public boolean m_8093_() { return false; }

    public boolean m_6584_(int duration, int amplifier) { return false; }

    public void m_6742_(LivingEntity target, int amplifier) {}

    public MobEffectCategory m_19483_() { return category; }

    public int m_19484_() { return color; }
}
