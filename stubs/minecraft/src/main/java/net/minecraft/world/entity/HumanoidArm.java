// Stand-in for Minecraft's HumanoidArm, with the members the mod calls.
package net.minecraft.world.entity;

public enum HumanoidArm {
}
