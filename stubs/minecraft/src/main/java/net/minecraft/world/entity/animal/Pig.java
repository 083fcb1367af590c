// Stand-in for Minecraft's Pig, with the members the mod calls.
package net.minecraft.world.entity.animal;

public class Pig extends Animal {
}
