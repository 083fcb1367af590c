// Stand-in for Minecraft's MobEffectInstance, with the members the mod calls.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
