// Stand-in for Minecraft's MultiPlayerGameMode: the client's game mode and the reach it allows.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    private final boolean creative;

    public MultiPlayerGameMode(boolean creative) { this.creative = creative; }

    /** How far the player can pick blocks. */
    /** Stops using the held item, letting it release. */
    public void m_105277_(net.minecraft.world.entity.player.Player player) { player.m_5810_(); }

    /** Uses the held item on the hit block. */
    public net.minecraft.world.InteractionResult m_233732_(net.minecraft.client.player.LocalPlayer player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return player.m_21120_(hand).m_41661_(new net.minecraft.world.item.context.UseOnContext(player, hand, hit));
    }

    /** Clicks a slot of the player's open menu with the container id. */
    public void m_171799_(int containerId, int slot, int button, net.minecraft.world.inventory.ClickType click, net.minecraft.world.entity.player.Player player) {
        if (player.f_36096_ != null && player.f_36096_.f_38840_ == containerId) player.f_36096_.m_150399_(slot, button, click, player);
    }

    /** Uses the held item. */
    public net.minecraft.world.InteractionResult m_233721_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return player.m_21120_(hand).m_41682_(player.m_9236_(), player, hand).m_19089_();
    }

    public float m_105286_() { return creative ? 5.0F : 4.5F; }




}
