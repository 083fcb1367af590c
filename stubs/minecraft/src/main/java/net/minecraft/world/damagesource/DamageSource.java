// Stand-in for Minecraft's DamageSource, with the members the mod calls.
package net.minecraft.world.damagesource;

public class DamageSource {
}
