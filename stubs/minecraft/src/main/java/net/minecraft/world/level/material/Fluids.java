// Stand-in for Minecraft's Fluids: no fluid, water and lava.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.fluids.FluidType;

public final class Fluids {
    private Fluids() {}

    /** A still fluid: full source states only, placed as its block. */
    private static final class Simple extends Fluid {
        private final FluidType type;
        private final int amount;
        private final java.util.function.Supplier<Block> block;

        Simple(String name, int amount, java.util.function.Supplier<Block> block) {
            this.type = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft." + name));
            this.amount = amount;
            this.block = block;
        }

        /**
         * All three fluids return this one item, whereas Minecraft gives water and lava their own
         * buckets.
         */
        @Override public Item m_6859_() { return Items.f_41852_; }
        @Override protected boolean m_5486_(FluidState state, BlockGetter level, BlockPos pos, Fluid fluid, Direction direction) { return amount == 0; }
        @Override protected Vec3 m_7000_(BlockGetter level, BlockPos pos, FluidState state) { return Vec3.f_82478_; }
        /**
         * All three fluids get 5 here; Minecraft's lava waits 30 ticks, or 10 in an ultra-warm
         * dimension.
         */
        @Override public int m_6718_(LevelReader level) { return 5; }
        /**
         * Air also gets 100 here, whereas Minecraft's empty fluid gives 0.
         */
        @Override protected float m_6752_() { return 100; }
        @Override public float m_6098_(FluidState state, BlockGetter level, BlockPos pos) { return m_7427_(state); }
        @Override public float m_7427_(FluidState state) { return amount / 9F; }
        @Override protected BlockState m_5804_(FluidState state) { return block.get().m_49966_(); }
        @Override public boolean m_7444_(FluidState state) { return amount > 0; }
        @Override public int m_7430_(FluidState state) { return amount; }
        @Override public VoxelShape m_7999_(FluidState state, BlockGetter level, BlockPos pos) { return amount == 0 ? Shapes.m_83040_() : Shapes.m_83048_(0, 0, 0, 1, m_7427_(state), 1); }
        @Override public FluidType getFluidType() { return type; }
    }

    public static final Fluid f_76191_ = new Simple("air", 0, () -> Blocks.f_50016_);
    public static final Fluid f_76193_ = new Simple("water", 8, () -> Blocks.f_49990_);
    public static final Fluid f_76195_ = new Simple("lava", 8, () -> Blocks.f_49991_);
}
