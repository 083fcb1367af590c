// Stand-in for Minecraft's MobEffect, with the members the mod calls.
package net.minecraft.world.effect;

public class MobEffect {
}
