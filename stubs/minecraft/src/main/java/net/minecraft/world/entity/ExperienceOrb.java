// Stand-in for Minecraft's ExperienceOrb, with the members the mod calls.
package net.minecraft.world.entity;

public class ExperienceOrb extends Entity {
}
