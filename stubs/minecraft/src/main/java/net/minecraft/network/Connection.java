// Stand-in for Minecraft's Connection, with the members the mod calls.
package net.minecraft.network;

public class Connection {
}
