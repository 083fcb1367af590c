// Stand-in for Minecraft's BlockPlaceContext: placing a block next to the face used.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.m_43725_(), context.m_43723_(), context.m_43724_(), context.m_43722_(), context.m_43718_());
        replaceClicked = m_43725_().m_8055_(context.m_8083_()).m_60734_() == net.minecraft.world.level.block.Blocks.f_50016_;
    }

    /** The clicked position when it holds air, otherwise the position next to the clicked face. */
    @Override public BlockPos m_8083_() { return replaceClicked ? super.m_8083_() : super.m_8083_().m_121945_(m_43719_()); }
}
