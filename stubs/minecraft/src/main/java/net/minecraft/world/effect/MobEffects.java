// Stand-in for Minecraft's MobEffects, with the members the mod calls.
package net.minecraft.world.effect;

public class MobEffects {
}
