// Stand-in for Minecraft's DamageType: the kind of a damage, named by its message id.
package net.minecraft.world.damagesource;

public record DamageType(String f_268677_, float f_268472_) {
}
