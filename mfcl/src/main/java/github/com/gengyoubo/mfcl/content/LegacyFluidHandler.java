/*
 * Bridges a legacy block entity's tanks to the Forge fluid capability. Each query fetches the
 * tanks for this side from the legacy fluid access and converts between legacy fluid names and
 * host Fluid objects with host and legacy. Every legacy call goes through call, which turns a
 * removed, replaced or unloaded tile, or any exception, into a fixed default value. Fills and
 * drains return the default on the client. A simulation calls the legacy side directly, while an
 * execution runs inside a logic transaction.
 */
package github.com.gengyoubo.mfcl.content;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyFluidAccess;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.registries.ForgeRegistries;

/** Exposes a legacy block entity's fluid tanks through the Forge fluid capability. */
final class LegacyFluidHandler implements IFluidHandler {
    private final LegacyBlockEntity tile;
    /**
     * Index of the queried side, or null when the capability was requested without a side.
     */
    private final Integer side;
    /**
     * Set after the first logged failure, so each handler warns only once.
     */
    private boolean reported;

    LegacyFluidHandler(LegacyBlockEntity tile, Direction side) {
        this.tile = tile;
        this.side = side == null ? null : side.m_122411_();
    }

    /**
     * Live means the level is set, the removal check fails, the position passes the level check,
     * and the level still returns this exact tile there, so a replaced tile is rejected.
     */
    private boolean live() {
        Level level = tile.m_58904_();
        return level != null && !tile.m_58901_() && level.m_46805_(tile.m_58899_())
                && level.m_7702_(tile.m_58899_()) == tile;
    }

    /**
     * The world is bound before the liveness check. An exception from binding, the check or the
     * action itself yields rejected.
     */
    private <T> T call(Callable<T> action, T rejected) {
        if (tile.m_58904_() == null
                || tile.m_58901_()) {
            return rejected;
        }
        try {
            tile.content().services().worlds().bound(tile.m_58904_());
            if (!live()) {
                return rejected;
            }
            return action.call();
        } catch (Exception failure) {
            if (!reported) {
                reported = true;
                LogUtils.getLogger().warn("MFCL rejected fluid capability operation at {}",
                        tile.m_58899_(), failure);
            }
            return rejected;
        }
    }

    private LegacyFluidAccess access() {
        return tile.content().services().fluids();
    }

    private List<LegacyFluidAccess.Tank> tanks() {
        return call(() -> access().tanks(tile.legacyOrNull(), side), List.of());
    }

    /**
     * Order of lookup: the fixed water and lava names, then the active bridge's registry, then a
     * scan of all registered fluids. A scan match must have a registry path equal to the name, not
     * be the empty fluid, and pass the source check on its default state. Two matches in different
     * namespaces give null rather than an arbitrary pick.
     */
    static Fluid host(String legacy) {
        if (legacy == null) {
            return null;
        }
        if (legacy.equals("water")) {
            return Fluids.f_76193_;
        }
        if (legacy.equals("lava")) {
            return Fluids.f_76195_;
        }
        ModernContentBridge content = ModernContentBridge.active();
        if (content != null) {
            Fluid mapped = content.fluidRegistry().host(legacy);
            if (mapped != null) return mapped;
        }
        Fluid match = null;
        for (Map.Entry<ResourceKey<Fluid>, Fluid> entry : ForgeRegistries.FLUIDS.getEntries()) {
            Fluid fluid = entry.getValue();
            if (!entry.getKey().m_135782_().m_135815_().equals(legacy)
                    || fluid == Fluids.f_76191_
                    || !fluid.m_7444_(fluid.m_76145_())) continue;
            if (match != null) return null;
            match = fluid;
        }
        return match;
    }

    static String legacy(Fluid fluid) {
        if (fluid == null || fluid == Fluids.f_76191_) {
            return null;
        }
        if (fluid.m_6212_(Fluids.f_76193_)) {
            return "water";
        }
        if (fluid.m_6212_(Fluids.f_76195_)) {
            return "lava";
        }
        ModernContentBridge content = ModernContentBridge.active();
        if (content != null) {
            String mapped = content.fluidRegistry().legacy(fluid);
            if (mapped != null) return mapped;
        }
        // Fall back to the registry path of source fluids.
        ResourceLocation key = ForgeRegistries.FLUIDS.getKey(fluid);
        // Only source fluids fall back to their registry path; a fluid failing the source check
        // yields null.
        return key == null || !fluid.m_7444_(fluid.m_76145_()) ? null : key.m_135815_();
    }

    private static FluidStack stack(LegacyFluidAccess.Tank tank) {
        // Tagged tanks, missing names, zero or negative amounts and names with no host fluid all
        // read as empty.
        if (tank == null || tank.fluid() == null || tank.tagged() || tank.amount() <= 0) {
            return FluidStack.EMPTY;
        }
        Fluid fluid = host(tank.fluid());
        return fluid == null ? FluidStack.EMPTY : new FluidStack(fluid, tank.amount());
    }

    @Override
    public int getTanks() {
        return tanks().size();
    }

    @Override
    public FluidStack getFluidInTank(int index) {
        List<LegacyFluidAccess.Tank> all = tanks();
        return index < 0 || index >= all.size() ? FluidStack.EMPTY : stack(all.get(index));
    }

    @Override
    public int getTankCapacity(int index) {
        List<LegacyFluidAccess.Tank> all = tanks();
        return index < 0 || index >= all.size() ? 0 : all.get(index).capacity();
    }

    @Override
    public boolean isFluidValid(int index, FluidStack stack) {
        // Stacks carrying NBT are not accepted.
        if (stack.isEmpty() || stack.hasTag()) {
            return false;
        }
        String name = legacy(stack.getFluid());
        // The legacy side must also report the name as registered; a failure there counts as
        // invalid.
        return name != null && call(() -> access().registered(name) != null, false);
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || resource.hasTag()) return 0;
        String name = legacy(resource.getFluid());
        if (name == null) return 0;
        return transfer(() -> access().fill(tile.legacyOrNull(), side, name, resource.getAmount(), true),
                () -> access().fill(tile.legacyOrNull(), side, name, resource.getAmount(), false), action, 0);
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || resource.hasTag()) return FluidStack.EMPTY;
        String name = legacy(resource.getFluid());
        if (name == null) return FluidStack.EMPTY;
        return drained(name, resource.getAmount(), action);
    }

    @Override
    public FluidStack drain(int amount, FluidAction action) {
        return drained(null, amount, action);
    }

    /**
     * With no fluid named, a simulated drain picks the fluid the tanks would give, and the rest
     * runs under that name. Execution simulates once more and drains for real only if that
     * simulation returns something.
     */
    private FluidStack drained(String name, int amount, FluidAction action) {
        if (amount <= 0) {
            return FluidStack.EMPTY;
        }
        if (name == null) {
            FluidStack preview = stack(call(() -> access().drain(tile.legacyOrNull(), side, null, amount, true), null));
            if (preview.isEmpty()) {
                return FluidStack.EMPTY;
            }
            name = legacy(preview.getFluid());
        }
        final String fluid = name;
        return transfer(() -> stack(access().drain(tile.legacyOrNull(), side, fluid, amount, true)),
                () -> stack(access().drain(tile.legacyOrNull(), side, fluid, amount, true)).isEmpty() ? FluidStack.EMPTY
                        : stack(access().drain(tile.legacyOrNull(), side, fluid, amount, false)),
                action, FluidStack.EMPTY);
    }

    /**
     * Fluid operations on a client level always give rejected. The check runs inside call, after
     * the liveness test.
     */
    private <T> T transfer(Callable<T> simulate, Callable<T> execute, FluidAction action, T rejected) {
        return call(() -> {
            if (tile.m_58904_().f_46443_) {
                return rejected;
            }
            // Simulation runs directly; execution runs inside a logic transaction.
            if (action.simulate()) {
                return simulate.call();
            }
            ModernContentBridge content = tile.content();
            return content.logicTransaction(tile.m_58904_(), tile.m_58899_(), execute, false);
        }, rejected);
    }
}
