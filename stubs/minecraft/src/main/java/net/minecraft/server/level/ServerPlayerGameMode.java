// Stand-in for Minecraft's ServerPlayerGameMode: a server player breaking blocks, with the block's hooks and drops.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;

    public ServerPlayerGameMode(ServerPlayer player) { this.f_9245_ = player; }

    /** Uses the held item as the player: its use result, after which the stand-in keeps the stack the use returned. */
    public net.minecraft.world.InteractionResult m_6261_(ServerPlayer player, net.minecraft.world.level.Level level, ItemStack stack, net.minecraft.world.InteractionHand hand) {
        var result = stack.m_41682_(level, player, hand);
        if (result.m_19095_() != stack) player.m_21008_(hand, result.m_19095_());
        return result.m_19089_();
    }

    /** Uses the held item on a block as the player: the block's own use first, then the item's. */
    public net.minecraft.world.InteractionResult m_7179_(ServerPlayer player, net.minecraft.world.level.Level level, ItemStack stack, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        var result = level.m_8055_(hit.m_82425_()).m_60664_(level, player, hand, hit);
        if (result.m_19077_() || stack.m_41619_()) return result;
        return stack.m_41661_(new net.minecraft.world.item.context.UseOnContext(player, hand, hit));
    }

    /**
     * Breaks the block as the player: the block is told first, then removed; outside creative its
     * drops fall at the position. False when there is nothing to break.
     */
    public boolean m_9280_(BlockPos pos) {
        ServerLevel level = f_9245_.m_284548_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) return false;
        Block block = state.m_60734_();
        BlockEntity tile = level.m_7702_(pos);
        block.m_5707_(level, pos, state, f_9245_);
        if (!level.m_7471_(pos, false)) return false;
        if (!f_9245_.m_7500_()) {
            ItemStack tool = f_9245_.m_21205_();
            LootParams.Builder params = new LootParams.Builder(level)
                    .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(pos))
                    .m_287286_(LootContextParams.f_81463_, tool)
                    .m_287289_(LootContextParams.f_81462_, tile);
            for (ItemStack drop : block.m_49635_(state, params)) {
                if (!drop.m_41619_()) level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, drop));
            }
        }
        return true;
    }


}
