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

    public net.minecraft.world.level.block.SoundType m_60827_() { return f_61112_.f_60439_.soundType; }

    public net.minecraft.world.phys.shapes.VoxelShape m_60808_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return f_61112_.m_5940_(this, level, pos, net.minecraft.world.phys.shapes.CollisionContext.m_82749_()); }

    public net.minecraft.world.phys.shapes.VoxelShape m_60812_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return f_61112_.m_5939_(this, level, pos, net.minecraft.world.phys.shapes.CollisionContext.m_82749_()); }

    public net.minecraft.world.MenuProvider m_60750_(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) { return f_61112_.m_7246_(this, level, pos); }

    /** A player uses the block. */
    public net.minecraft.world.InteractionResult m_60664_(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return f_61112_.m_6227_(this, level, hit.m_82425_(), player, hand, hit);
    }

    /** Whether the state stops movement: any non-air, non-liquid block. */
    public boolean m_280555_() { return !m_60795_() && !(f_61112_ instanceof net.minecraft.world.level.block.LiquidBlock); }

    public boolean m_60804_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return f_61112_.redstoneConductor(this, level, pos); }

    /**
     * Only the one air block counts here; Minecraft also counts cave air and void air.
     */
    public boolean m_60795_() { return f_61112_ == net.minecraft.world.level.block.Blocks.f_50016_; }

    public net.minecraft.world.level.material.FluidState m_60819_() { return f_61112_.m_5888_(this); }

    /** Whether the state's block makes a block entity here. */
    public boolean m_155947_() { return f_61112_ instanceof net.minecraft.world.level.block.EntityBlock; }

    public boolean m_60823_() { return f_61112_.randomTicks(); }

    public void m_222972_(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) { f_61112_.m_213898_(this, level, pos, random); }

    /** Whether the block's registry entry carries the tag. */
    public boolean m_204336_(TagKey<Block> tag) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(f_61112_);
        return id != null && BuiltInRegistries.f_256975_.m_246971_(ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256747_, id)).m_203656_(tag);
    }

    /** Whether only the right tool makes the block drop anything. */
    public boolean m_60834_() { return f_61112_.f_60439_.requiresTool; }

    public float m_60800_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return f_61112_.f_60439_.destroyTime; }

    /** How much of the block the player breaks per tick: the tool's speed over the hardness, over 30 with a fitting tool and 100 without. */
    public float m_60625_(net.minecraft.world.entity.player.Player player, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        float hardness = m_60800_(level, pos);
        if (hardness == -1.0F) return 0.0F;
        net.minecraft.world.item.ItemStack tool = player.m_21205_();
        boolean fits = !m_60834_() || (!tool.m_41619_() && tool.m_41735_(this));
        // Uses the held item's raw speed; Minecraft uses the player's dig speed, which adds
        // enchantment, effect, underwater and off-ground changes.
        float speed = tool.m_41619_() ? 1.0F : tool.m_41691_(this);
        return speed / hardness / (fits ? 30 : 100);
    }

    /** An entity is inside the block's space. */
    public void m_60682_(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.Entity entity) { f_61112_.m_7892_(this, level, pos, entity); }

    public net.minecraft.world.level.block.RenderShape m_60799_() { return f_61112_.m_7514_(this); }

}
