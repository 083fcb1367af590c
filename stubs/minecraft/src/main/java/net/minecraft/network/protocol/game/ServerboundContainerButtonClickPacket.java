// Stand-in for Minecraft's ServerboundContainerButtonClickPacket, with the members the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundContainerButtonClickPacket implements Packet<Object> {
}
