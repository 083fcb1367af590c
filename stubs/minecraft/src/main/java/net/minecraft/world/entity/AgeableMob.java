// Stand-in for Minecraft's AgeableMob, with the members the mod calls.
package net.minecraft.world.entity;

public abstract class AgeableMob extends Mob {
}
