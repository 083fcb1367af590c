// Stand-in for Minecraft's ArmorMaterial, with the members the mod calls.
package net.minecraft.world.item;

public interface ArmorMaterial {
}
