// Stand-in for Minecraft's DamageType, with the members the mod calls.
package net.minecraft.world.damagesource;

public class DamageType {
}
