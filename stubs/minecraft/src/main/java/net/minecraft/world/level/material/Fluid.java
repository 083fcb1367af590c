// Stand-in for Minecraft's Fluid: a fluid type with its states and flow rules.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.fluids.FluidType;

public abstract class Fluid {
    protected final StateDefinition<Fluid, FluidState> f_76105_;
    private FluidState defaultState;

    protected Fluid() {
        StateDefinition.Builder<Fluid, FluidState> builder = new StateDefinition.Builder<>(this);
        m_7180_(builder);
        f_76105_ = builder.create(FluidState::new);
        m_76142_(f_76105_.m_61090_());
    }

    protected void m_7180_(StateDefinition.Builder<Fluid, FluidState> builder) {}

    protected final void m_76142_(FluidState state) { defaultState = state; }

    public final FluidState m_76145_() { return defaultState; }

    public boolean m_6212_(Fluid other) { return other == this; }

    public abstract Item m_6859_();

    protected abstract boolean m_5486_(FluidState state, BlockGetter level, BlockPos pos, Fluid fluid, Direction direction);

    protected abstract Vec3 m_7000_(BlockGetter level, BlockPos pos, FluidState state);

    public abstract int m_6718_(LevelReader level);

    protected abstract float m_6752_();

    public abstract float m_6098_(FluidState state, BlockGetter level, BlockPos pos);

    public abstract float m_7427_(FluidState state);

    protected abstract BlockState m_5804_(FluidState state);

    public abstract boolean m_7444_(FluidState state);

    public abstract int m_7430_(FluidState state);

    public abstract VoxelShape m_7999_(FluidState state, BlockGetter level, BlockPos pos);

    public abstract FluidType getFluidType();
}
