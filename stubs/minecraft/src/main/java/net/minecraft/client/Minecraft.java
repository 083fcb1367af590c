// Stand-in for Minecraft's client: the player, the connection and the client thread's work.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    /** The client's player, or null outside a world. */
    public LocalPlayer f_91074_;
    private ClientPacketListener connection;

    /** The running client. */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** The connection to the server, or null when not connected. */
    public ClientPacketListener m_91403_() {
        return connection;
    }

    /** Runs work for the client thread; the stand-in has no separate client thread. */
    public void m_6937_(Runnable task) {
        task.run();
    }
}
