// Stand-in for Minecraft's DamageTypes, with the members the mod calls.
package net.minecraft.world.damagesource;

public class DamageTypes {
}
