// Stand-in for Minecraft's NoteBlock, with the note its state holds.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class NoteBlock extends Block {
    public static final IntegerProperty f_55013_ = IntegerProperty.m_61631_("note", 0, 24);

    public NoteBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // Only the note property is added; Minecraft's note block also has instrument and powered.
        builder.m_61104_(f_55013_);
    }
}
