// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod names.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * Unlike Minecraft, which registers these in its sound event registry, this stub only creates
 * them.
 */
public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent f_11675_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "item.armor.equip_generic"));
    public static final SoundEvent f_12490_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "ui.button.click"));
    public static final SoundEvent f_12571_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "entity.villager.work"));
}
