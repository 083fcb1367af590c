// Stand-in for Minecraft's PacketSendListener, with the members the mod calls.
package net.minecraft.network;

public interface PacketSendListener {
}
