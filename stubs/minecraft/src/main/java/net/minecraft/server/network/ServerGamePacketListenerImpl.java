// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; the stand-in keeps sent packets instead of sending them.
package net.minecraft.server.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer f_9743_;
    private final List<Packet<?>> sent = new CopyOnWriteArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.f_9743_ = player; }

    public ServerGamePacketListenerImpl(net.minecraft.server.MinecraftServer server, net.minecraft.network.Connection connection, ServerPlayer player) { this(player); }

    /** Sends the packet and tells the listener it went out. */
    public void m_243119_(Packet<?> packet, net.minecraft.network.PacketSendListener listener) {
        m_9829_(packet);
        if (listener != null) listener.m_243090_();
    }
    /** Teleports the player. */
    public void m_9774_(double x, double y, double z, float yaw, float pitch) { f_9743_.m_7678_(x, y, z, yaw, pitch); }

    public void m_9829_(Packet<?> packet) { sent.add(packet); }

    public List<Packet<?>> sent() { return sent; }

}
