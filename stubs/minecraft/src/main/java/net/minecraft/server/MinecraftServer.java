// Stand-in for Minecraft's MinecraftServer, with the members the mod calls.
package net.minecraft.server;

public class MinecraftServer {
}
