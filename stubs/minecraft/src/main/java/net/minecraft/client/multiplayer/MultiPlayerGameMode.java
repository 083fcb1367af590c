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

    /** Uses the hand on the block: the block answers first, then the held item acts on it. */
    public net.minecraft.world.InteractionResult m_233732_(net.minecraft.client.player.LocalPlayer player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        net.minecraft.world.level.Level level = player.m_9236_();
        net.minecraft.world.InteractionResult result = level.m_8055_(hit.m_82425_()).m_60664_(level, player, hand, hit);
        if (result.m_19077_()) return result;
        net.minecraft.world.item.ItemStack stack = player.m_21120_(hand);
        return stack.m_41619_() ? net.minecraft.world.InteractionResult.PASS : stack.m_41661_(new net.minecraft.world.item.context.UseOnContext(player, hand, hit));
    }

    /** Clicks a slot of the open menu with the given id. */
    public void m_171799_(int containerId, int slot, int button, net.minecraft.world.inventory.ClickType click, net.minecraft.world.entity.player.Player player) {
        net.minecraft.world.inventory.AbstractContainerMenu menu = player.f_36096_ != null ? player.f_36096_ : player.f_36095_;
        if (menu.f_38840_ == containerId) menu.m_150399_(slot, button, click, player);
    }

    /** Lets go of the item being used. */
    public void m_105277_(net.minecraft.world.entity.player.Player player) { player.m_21253_(); }
}
