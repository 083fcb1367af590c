// Stand-in for Minecraft's MenuProvider, with the members the mod calls.
package net.minecraft.world;

public interface MenuProvider {
}
