// Stand-in for Minecraft's ParticleTypes, with the members the mod calls.
package net.minecraft.core.particles;

public class ParticleTypes {
}
