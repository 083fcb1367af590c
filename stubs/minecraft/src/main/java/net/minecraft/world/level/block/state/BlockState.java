// Stand-in for Minecraft's BlockState: a block with one set of property values.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) { super(block, values); }

    @Override protected StateDefinition<Block, BlockState> definition() { return f_61112_.m_49965_(); }

    public Block m_60734_() { return f_61112_; }

    public boolean m_60713_(Block block) { return f_61112_ == block; }

    /** Whether the block's registry entry carries the tag. */
    public boolean m_204336_(TagKey<Block> tag) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(f_61112_);
        return id != null && BuiltInRegistries.f_256975_.m_246971_(ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256747_, id)).m_203656_(tag);
    }
}
