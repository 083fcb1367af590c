// Stand-in for Minecraft's MobEffectCategory, with the members the mod calls.
package net.minecraft.world.effect;

public enum MobEffectCategory {
}
