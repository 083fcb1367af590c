// Stand-in for Minecraft's Pose, with the members the mod calls.
package net.minecraft.world.entity;

public enum Pose {
}
