// Stand-in for Forge's MinecraftForge, with the members the mod calls.
package net.minecraftforge.common;

public class MinecraftForge {
}
