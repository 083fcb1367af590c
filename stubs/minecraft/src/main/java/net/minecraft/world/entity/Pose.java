// Stand-in for Minecraft's Pose: an entity's body pose.
package net.minecraft.world.entity;

public enum Pose { STANDING, CROUCHING, SWIMMING }
