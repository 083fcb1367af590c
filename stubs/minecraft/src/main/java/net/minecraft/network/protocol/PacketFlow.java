// Stand-in for Minecraft's PacketFlow, with the members the mod calls.
package net.minecraft.network.protocol;

public enum PacketFlow {
}
