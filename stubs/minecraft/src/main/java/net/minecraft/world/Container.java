// Stand-in for Minecraft's Container, with the members the mod calls.
package net.minecraft.world;

public interface Container {
}
