// Stand-in for Minecraft's FluidState: a fluid with one set of property values.
package net.minecraft.world.level.material;

import java.util.Map;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

public class FluidState extends StateHolder<Fluid, FluidState> {
    public FluidState(Fluid fluid, Map<Property<?>, Comparable<?>> values) { super(fluid, values); }

    @Override protected StateDefinition<Fluid, FluidState> definition() { return f_61112_.f_76105_; }

    public boolean m_205070_(net.minecraft.tags.TagKey<Fluid> tag) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.FLUID.m_7981_(f_61112_);
        return id != null && net.minecraft.core.registries.BuiltInRegistries.FLUID.m_246971_(net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256808_, id)).m_203656_(tag);
    }

    public Fluid m_76152_() { return f_61112_; }

    /** Forge: the type of the state's fluid. */
    public net.minecraftforge.fluids.FluidType getFluidType() { return f_61112_.getFluidType(); }

    public boolean m_76178_() { return f_61112_.m_6212_(Fluids.f_76191_); }

    public int m_76186_() { return f_61112_.m_7430_(this); }

    public float m_76182_() { return f_61112_.m_7427_(this); }

    public boolean m_76170_() { return f_61112_.m_7444_(this); }
}
