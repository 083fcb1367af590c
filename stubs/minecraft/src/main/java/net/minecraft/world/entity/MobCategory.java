// Stand-in for Minecraft's MobCategory, with the members the mod calls.
package net.minecraft.world.entity;

public enum MobCategory {
}
