// Stand-in for Minecraft's Mob, with the members the mod calls.
package net.minecraft.world.entity;

public abstract class Mob extends LivingEntity {
}
