// Stand-in for Minecraft's Connection: a network connection receiving packets in one direction; the stand-in has no socket.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private final PacketFlow receiving;

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

    public PacketFlow m_178313_() { return receiving; }
}
