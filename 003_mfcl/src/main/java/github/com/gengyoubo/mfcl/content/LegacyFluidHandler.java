/*
 * Exposes a legacy tile's fluid tanks through Forge's IFluidHandler, translating between host
 * Fluid objects and legacy fluid names. Every operation goes through call, which returns a
 * rejected value for removed, absent or replaced block entities and for any exception. Reads go
 * straight to the legacy fluid service. Fills and drains run directly when simulating, and inside
 * the bridge's logic transaction when executing. A drain without a named fluid first previews what
 * would come out, to learn its name.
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

final class LegacyFluidHandler implements IFluidHandler {
    private final LegacyBlockEntity tile;
    /**
     * Direction index for sided access, or null when the capability was requested without a side.
     */
    private final Integer side;
    /**
     * Only the first rejected operation per handler is logged, so a failing tile does not flood
     * the log.
     */
    private boolean reported;

    LegacyFluidHandler(LegacyBlockEntity tile, Direction side) {
        this.tile = tile;
        this.side = side == null ? null : Integer.valueOf(side.m_122411_());
    }

    /**
     * True only when the tile has a level, is not removed, its position passes the level check,
     * and the block entity at that position is this very tile; handlers held past a replacement
     * are rejected.
     */
    private boolean live() {
        Level level = tile.m_58904_();
        return level != null && !tile.m_58901_() && level.m_46805_(tile.m_58899_())
                && level.m_7702_(tile.m_58899_()) == tile;
    }

    private <T> T call(Callable<T> action, T rejected) {
        if (tile.m_58904_() == null || tile.m_58901_()) return rejected;
        try {
            // The world is bound before the liveness check, and any exception from binding goes
            // through the same rejection path.
            tile.content().services().worlds().bound(tile.m_58904_());
            if (!live()) return rejected;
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
        // When rejected, the handler reports zero tanks.
        return call(() -> access().tanks(tile.legacyOrNull(), side), List.of());
    }

    /**
     * Water and lava map directly; any other name matches a registered fluid by path alone,
     * skipping the empty fluid and fluids that fail the state check. If two namespaces register
     * the same path, for example a:oil and b:oil, the name is ambiguous and null is returned.
     */
    static Fluid host(String legacy) {
        if (legacy == null) return null;
        if (legacy.equals("water")) return Fluids.f_76193_;
        if (legacy.equals("lava")) return Fluids.f_76195_;
        Fluid match = null;
        for (Map.Entry<ResourceKey<Fluid>, Fluid> entry
                : ForgeRegistries.FLUIDS.getEntries()) {
            Fluid fluid = entry.getValue();
            if (!entry.getKey().m_135782_().m_135815_().equals(legacy) || fluid == Fluids.f_76191_
                    || !fluid.m_7444_(fluid.m_76145_())) continue;
            if (match != null) return null;
            match = fluid;
        }
        return match;
    }

    /**
     * Reverse of host: the namespace is dropped, so only the path reaches legacy code, and fluids
     * failing the same state check map to null.
     */
    static String legacy(Fluid fluid) {
        if (fluid == null || fluid == Fluids.f_76191_) return null;
        if (fluid.m_6212_(Fluids.f_76193_)) return "water";
        if (fluid.m_6212_(Fluids.f_76195_)) return "lava";
        ResourceLocation key = ForgeRegistries.FLUIDS.getKey(fluid);
        return key == null || !fluid.m_7444_(fluid.m_76145_()) ? null : key.m_135815_();
    }

    private static FluidStack stack(LegacyFluidAccess.Tank tank) {
        // Tagged tanks, missing fluids and non-positive amounts become EMPTY, as do names host
        // cannot map.
        if (tank == null || tank.fluid() == null || tank.tagged() || tank.amount() <= 0) return FluidStack.EMPTY;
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
        // An out-of-range index yields EMPTY rather than throwing.
        return index < 0 || index >= all.size() ? FluidStack.EMPTY : stack(all.get(index));
    }

    @Override
    public int getTankCapacity(int index) {
        List<LegacyFluidAccess.Tank> all = tanks();
        return index < 0 || index >= all.size() ? 0 : all.get(index).capacity();
    }

    @Override
    public boolean isFluidValid(int index, FluidStack stack) {
        // Legacy fluid names carry no tag data, so tagged stacks are refused.
        if (stack.isEmpty() || stack.hasTag()) return false;
        String name = legacy(stack.getFluid());
        return name != null && call(() -> access().registered(name) != null, false);
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || resource.hasTag()) return 0;
        String name = legacy(resource.getFluid());
        if (name == null) return 0;
        // The final argument is the simulate flag: true in the simulate callable, false in the
        // execute one.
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
     * With no name given, a simulated drain of any fluid is converted to a stack and its fluid's
     * name is used, so the real drain targets the same fluid.
     */
    private FluidStack drained(String name, int amount, FluidAction action) {
        if (amount <= 0) return FluidStack.EMPTY;
        if (name == null) {
            FluidStack preview = stack(call(() -> access().drain(tile.legacyOrNull(), side, null, amount, true), null));
            if (preview.isEmpty()) return FluidStack.EMPTY;
            name = legacy(preview.getFluid());
        }
        String fluid = name;
        // Execute simulates once more and drains for real only if that simulation returns fluid;
        // otherwise it returns EMPTY without touching the tank.
        return transfer(() -> stack(access().drain(tile.legacyOrNull(), side, fluid, amount, true)),
                () -> stack(access().drain(tile.legacyOrNull(), side, fluid, amount, true)).isEmpty() ? FluidStack.EMPTY
                        : stack(access().drain(tile.legacyOrNull(), side, fluid, amount, false)), action, FluidStack.EMPTY);
    }

    /**
     * Simulation calls the legacy service directly, while execution goes through the bridge's
     * logic transaction at the tile's position; levels with the flag set return the rejected
     * value.
     */
    private <T> T transfer(Callable<T> simulate, Callable<T> execute, FluidAction action, T rejected) {
        return call(() -> {
            if (tile.m_58904_().f_46443_) return rejected;
            if (action.simulate()) return simulate.call();
            ModernContentBridge content = tile.content();
            return content.logicTransaction(tile.m_58904_(), tile.m_58899_(), execute, false);
        }, rejected);
    }
}
