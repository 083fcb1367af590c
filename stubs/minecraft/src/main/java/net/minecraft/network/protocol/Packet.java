// Stand-in for Minecraft's Packet: a message between client and server, handled by a listener of type T.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
