// Stand-in for Forge's FluidStack: an amount of one fluid with an optional tag.
package net.minecraftforge.fluids;

import java.util.Objects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.f_76191_, 0);
    private final Fluid fluid;
    private int amount;
    private CompoundTag tag;

    /**
     * Takes a null fluid without complaint; Forge's constructor throws IllegalArgumentException
     * for it.
     */
    public FluidStack(Fluid fluid, int amount) { this.fluid = fluid; this.amount = amount; }

    public Fluid getFluid() { return isEmpty() ? Fluids.f_76191_ : fluid; }
    public int getAmount() { return isEmpty() ? 0 : amount; }
    /**
     * Changes to EMPTY are dropped silently, while Forge throws IllegalStateException.
     */
    public void setAmount(int amount) { if (this != EMPTY) this.amount = amount; }
    public boolean isEmpty() { return fluid == Fluids.f_76191_ || amount <= 0; }
    public boolean hasTag() { return tag != null; }

    public FluidStack copy() {
        FluidStack copy = new FluidStack(fluid, amount);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    /** Same fluid and tag, any amount. */
    public boolean isFluidEqual(FluidStack other) { return getFluid() == other.getFluid() && Objects.equals(tag, other.tag); }

    @Override public String toString() { return amount + " " + fluid; }
}
