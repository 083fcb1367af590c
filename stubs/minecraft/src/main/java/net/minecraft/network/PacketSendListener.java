// Stand-in for Minecraft's PacketSendListener: told whether a sent packet went out.
package net.minecraft.network;

public interface PacketSendListener {
    default void m_243090_() {}
}
