// Stand-in for Minecraft's FluidState: a fluid with one set of property values.
package net.minecraft.world.level.material;

import java.util.Map;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

public class FluidState extends StateHolder<Fluid, FluidState> {
    public FluidState(Fluid fluid, Map<Property<?>, Comparable<?>> values) { super(fluid, values); }

    @Override protected StateDefinition<Fluid, FluidState> definition() { return f_61112_.f_76105_; }

    public Fluid m_76152_() { return f_61112_; }

    public boolean m_76178_() { return f_61112_.m_6212_(Fluids.f_76191_); }

    public int m_76186_() { return f_61112_.m_7430_(this); }

    public float m_76182_() { return f_61112_.m_7427_(this); }

    public boolean m_76170_() { return f_61112_.m_7444_(this); }
}
