// Stand-in for Minecraft's BlockItem: the item form of a block, which places it.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) { super(properties); this.block = block; }

    public Block m_40614_() { return block; }

    public void m_6192_(Map<Block, Item> blockToItem, Item item) { blockToItem.put(block, item); }

    @Override public InteractionResult m_6225_(UseOnContext context) { return m_40576_(new BlockPlaceContext(context)); }

    /** The state to place, or null when the block's state cannot stand there. */
    protected BlockState m_5965_(BlockPlaceContext context) {
        BlockState state = block.m_5573_(context);
        // Unlike Minecraft, this checks only obstruction, with an empty collision context instead
        // of the player's, and not whether the state can survive there.
        return state != null && context.m_43725_().m_45752_(state, context.m_8083_(), CollisionContext.m_82749_()) ? state : null;
    }

    public InteractionResult m_40576_(BlockPlaceContext context) {
        BlockState state = m_5965_(context);
        // Unlike Minecraft, the clicked position is not checked for being replaceable, and no
        // place sound or game event follows.
        if (state == null) return InteractionResult.FAIL;
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        if (!level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;
        ItemStack stack = context.m_43722_();
        Player player = context.m_43723_();
        m_40582_(level, player, pos, stack);
        block.m_6402_(level, pos, state, player, stack);
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.SUCCESS;
    }

    public static CompoundTag m_186336_(ItemStack stack) { return stack.m_41737_("BlockEntityTag"); }

    /** Loads the stack's block entity tag into the placed block entity; true when it did. */
    public static boolean m_40582_(Level level, Player player, BlockPos pos, ItemStack stack) {
        CompoundTag tag = m_186336_(stack);
        if (tag == null) return false;
        // Minecraft skips this on the client and, for op-only block entities, for players without
        // permission.
        BlockEntity tile = level.m_7702_(pos);
        if (tile == null) return false;
        CompoundTag merged = tile.m_187480_().m_6426_().m_128391_(tag);
        tile.m_142466_(merged);
        tile.m_6596_();
        return true;
    }

    /** Stores the block entity data the placed block entity loads, under BlockEntityTag with the type's id. */
    public static void m_186338_(ItemStack stack, net.minecraft.world.level.block.entity.BlockEntityType<?> type, net.minecraft.nbt.CompoundTag data) {
        data.m_128473_("id");
        if (data.m_128431_().isEmpty()) {
            stack.m_41749_("BlockEntityTag");
        } else {
            net.minecraft.nbt.CompoundTag copy = data.m_6426_();
            copy.m_128359_("id", String.valueOf(net.minecraft.world.level.block.entity.BlockEntityType.m_58954_(type)));
            stack.m_41784_().m_128365_("BlockEntityTag", copy);
        }
    }
}
