// Stand-in for Minecraft's PotionUtils: the effects a potion stack carries in its CustomPotionEffects tag.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

public final class PotionUtils {
    private PotionUtils() {}

    public static List<MobEffectInstance> m_43547_(ItemStack stack) {
        List<MobEffectInstance> effects = new ArrayList<>();
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return effects;
        // Only custom effects are read; Minecraft also adds the effects of the potion named in the
        // Potion tag.
        ListTag custom = tag.m_128437_("CustomPotionEffects", 10);
        for (int i = 0; i < custom.size(); i++) {
            MobEffectInstance effect = MobEffectInstance.m_19560_(custom.m_128728_(i));
            if (effect != null) effects.add(effect);
        }
        return effects;
    }
}
