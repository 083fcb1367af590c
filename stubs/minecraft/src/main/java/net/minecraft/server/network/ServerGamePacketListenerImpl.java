// Stand-in for Minecraft's ServerGamePacketListenerImpl, with the members the mod calls.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
}
