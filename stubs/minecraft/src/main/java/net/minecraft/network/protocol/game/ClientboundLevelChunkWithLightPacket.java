// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket, with the members the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
}
