// Stand-in for Minecraft's Packet, with the members the mod calls.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
