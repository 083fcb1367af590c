// Stand-in for Minecraft's ClientGamePacketListener, with the members the mod calls.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
