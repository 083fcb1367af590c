/*
 * Exposes a legacy item stack as a single-tank Forge fluid item handler, reading its contents
 * afresh on every query through content.gameplayStack and the legacy fluids service. fill and
 * drain work on a snapshot of the held stack and ask the service for the filled or drained result;
 * only an executing action replaces the held container with that result. Transfers are
 * all-or-nothing: a fill must match what the legacy container accepts, and a drain takes the whole
 * contents. Any exception from the service is swallowed and reported as an empty stack or zero.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyFluidAccess;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class LegacyFluidItemHandler implements IFluidHandlerItem, ICapabilityProvider {
    private final ModernContentBridge content;
    /**
     * Lazily yields this same handler; getCapability casts it only for FLUID_HANDLER_ITEM and
     * returns empty for every other capability.
     */
    private final LazyOptional<IFluidHandlerItem> capability = LazyOptional.of(() -> this);
    /**
     * Replaced after an executed fill or drain, so getContainer reflects the last executed
     * transfer.
     */
    private ItemStack container;

    LegacyFluidItemHandler(ModernContentBridge content, ItemStack stack) {
        this.content = content;
        container = stack;
    }

    @Override
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        return capability == ForgeCapabilities.FLUID_HANDLER_ITEM ? this.capability.cast() : LazyOptional.empty();
    }

    @Override
    public ItemStack getContainer() {
        return container;
    }

    /**
     * Converts the current container on each call and may throw; every caller catches the failure.
     */
    private LegacyClientData.Stack snapshot() throws Exception {
        return content.gameplayStack(container);
    }

    /**
     * Null stands for an unreadable container; fluid and getTankCapacity treat it as empty.
     */
    private LegacyFluidAccess.Container info() {
        try {
            return content.services().fluids().container(snapshot());
        } catch (Exception failure) {
            return null;
        }
    }

    /**
     * Tagged contents, a missing fluid name, a non-positive amount or a name with no host fluid
     * all read as empty; an untagged 1000 of a known name becomes a host FluidStack of 1000.
     */
    private FluidStack fluid(LegacyFluidAccess.Container info) {
        if (info == null || info.fluid() == null || info.tagged() || info.amount() <= 0) {
            return FluidStack.EMPTY;
        }
        Fluid type = LegacyFluidHandler.host(info.fluid());
        return type == null ? FluidStack.EMPTY : new FluidStack(type, info.amount());
    }

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        return tank == 0 ? fluid(info()) : FluidStack.EMPTY;
    }

    @Override
    public int getTankCapacity(int tank) {
        LegacyFluidAccess.Container value = info();
        // Tanks other than 0, and unreadable containers, report capacity 0.
        return tank == 0 && value != null ? value.capacity() : 0;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        if (tank != 0 || stack.isEmpty() || stack.hasTag()) {
            return false;
        }
        // The probe is raised to Integer.MAX_VALUE because candidate rejects results holding more
        // than the offered amount, so this asks only whether the fluid kind fits.
        FluidStack probe = stack.copy();
        probe.setAmount(Integer.MAX_VALUE);
        return candidate(probe) != null;
    }

    /**
     * Asks the service to fill a snapshot and keeps the result only if it holds a positive,
     * untagged amount of the same fluid no larger than the offer. For example, offering 500 to a
     * container whose filled form holds 1000 yields null, so fill returns 0. Stacks whose
     * m_41613_() is not 1 are refused.
     */
    private LegacyClientData.Stack candidate(FluidStack stack) {
        if (container.m_41613_() != 1 || stack.isEmpty() || stack.hasTag()) {
            return null;
        }
        String name = LegacyFluidHandler.legacy(stack.getFluid());
        if (name == null) {
            return null;
        }
        try {
            LegacyClientData.Stack result = content.services().fluids().fillContainer(
                    snapshot(),
                    name,
                    stack.getAmount()
            );
            LegacyFluidAccess.Container target = result == null
                    ? null
                    : content.services().fluids().container(result);
            return target != null
                    && !target.tagged()
                    && name.equals(target.fluid())
                    && target.amount() > 0
                    && target.amount() <= stack.getAmount()
                    ? result
                    : null;
        } catch (Exception failure) {
            return null;
        }
    }

    @Override
    public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
        LegacyClientData.Stack target = candidate(resource);
        if (target == null) {
            return 0;
        }
        try {
            LegacyFluidAccess.Container value = content.services().fluids().container(target);
            // Simulation leaves the container untouched; both modes report the amount held by the
            // filled result.
            if (action.execute()) {
                container = content.gameplayStack(target);
            }
            return value.amount();
        } catch (Exception failure) {
            return 0;
        }
    }

    @Override
    public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
        // Draining by resource requires the same fluid and at least the full contents, then
        // delegates with exactly the present amount.
        if (resource.isEmpty() || resource.hasTag()) {
            return FluidStack.EMPTY;
        }
        FluidStack present = getFluidInTank(0);
        if (present.isEmpty()
                || !present.isFluidEqual(resource)
                || resource.getAmount() < present.getAmount()) {
            return FluidStack.EMPTY;
        }
        return drain(present.getAmount(), action);
    }

    @Override
    public FluidStack drain(int amount, IFluidHandler.FluidAction action) {
        if (container.m_41613_() != 1) {
            return FluidStack.EMPTY;
        }
        FluidStack present = getFluidInTank(0);
        // Partial drains are refused: with 1000 present, asking 999 returns empty while asking
        // 1500 returns all 1000.
        if (present.isEmpty() || amount < present.getAmount()) {
            return FluidStack.EMPTY;
        }
        try {
            LegacyClientData.Stack empty = content.services()
                    .fluids()
                    .drainContainer(snapshot());
            if (action.execute()) {
                // A null drained result leaves ItemStack.f_41583_ as the container; the returned
                // stack is the pre-drain contents in both modes.
                container = empty == null
                        ? ItemStack.f_41583_
                        : content.gameplayStack(empty);
            }
            return present;
        } catch (Exception failure) {
            return FluidStack.EMPTY;
        }
    }
}
