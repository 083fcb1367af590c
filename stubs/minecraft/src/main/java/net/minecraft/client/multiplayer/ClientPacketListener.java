// Stand-in for Minecraft's ClientPacketListener: the client's connection; keeps what it sends.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.protocol.Packet;

public class ClientPacketListener {
    private final List<Packet> sent = new CopyOnWriteArrayList<>();
    private final net.minecraft.core.RegistryAccess registries = new net.minecraft.core.RegistryAccess();

    /** The registries the server sent. */
    public net.minecraft.core.RegistryAccess m_105152_() { return registries; }

    /** Sends a packet to the server. */
    public void m_104955_(Packet packet) {
        sent.add(packet);
    }
}
