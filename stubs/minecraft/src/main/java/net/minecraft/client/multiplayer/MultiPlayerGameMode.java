// Stand-in for Minecraft's MultiPlayerGameMode: the client's game mode and the reach it allows.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    private final boolean creative;

    public MultiPlayerGameMode(boolean creative) { this.creative = creative; }

    /** How far the player can pick blocks. */
    public float m_105286_() { return creative ? 5.0F : 4.5F; }

    /** Uses the item in the hand, as the server would. */
    public net.minecraft.world.InteractionResult m_233721_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return player.m_21120_(hand).m_41682_(player.m_9236_(), player, hand).m_19089_();
    }
}
