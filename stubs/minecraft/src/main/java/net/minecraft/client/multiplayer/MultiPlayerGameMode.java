// Stand-in for Minecraft's MultiPlayerGameMode: the client's game mode and the reach it allows.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    private final boolean creative;

    public MultiPlayerGameMode(boolean creative) { this.creative = creative; }

    /** How far the player can pick blocks. */
    public float m_105286_() { return creative ? 5.0F : 4.5F; }
}
