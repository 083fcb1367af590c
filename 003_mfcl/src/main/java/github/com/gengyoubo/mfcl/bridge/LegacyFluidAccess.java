/*
 * Reports tanks and moves fluids on legacy tile entities that implement the fluid handler
 * interface, using reflection throughout. available loads the five fluid classes lazily once. If
 * any of them is missing, handler stays null and the public methods return an empty list, 0 or
 * null. tanks, fill and drain check supports first, then inside inLegacy require the tile to be
 * live. fill and drain also require a server-side world. Moved amounts are passed through
 * LegacyEnergyAccess.transferred together with the requested amount.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.util.ArrayList;
import java.util.List;

/** IFluidHandler adapter that reports tanks and moves fluids through the original handler. */
public final class LegacyFluidAccess {
    private final LegacyServices services;
    private Class<?> handler, direction, fluidType, stackType, registry;
    /**
     * Records that class loading was attempted, so a failed lookup is not retried. available is
     * synchronized so the attempt runs once.
     */
    private boolean checked;
    public record Tank(String fluid, int amount, int capacity, boolean tagged) {}

    public LegacyFluidAccess(LegacyServices services) { this.services = services; }
    public synchronized boolean available() {
        if (!checked) {
            try {
                ClassLoader loader = services.loader();
                handler = loader.loadClass("net.minecraftforge.fluids.IFluidHandler");
                direction = loader.loadClass("net.minecraftforge.common.util.ForgeDirection");
                fluidType = loader.loadClass("net.minecraftforge.fluids.Fluid");
                stackType = loader.loadClass("net.minecraftforge.fluids.FluidStack");
                registry = loader.loadClass("net.minecraftforge.fluids.FluidRegistry");
            } catch (ClassNotFoundException absent) { handler = null; }
            checked = true;
        }
        return handler != null;
    }
    public boolean supports(Object tile) { return tile != null && available() && handler.isInstance(tile); }
    /**
     * Maps a side index to a direction constant. Null becomes 6, so null picks constant 6, and any
     * value outside 0 to 6 throws.
     */
    private Object side(Integer value) {
        int number = value == null ? 6 : value;
        if (number < 0 || number > 6) throw new IllegalArgumentException("Invalid fluid side: " + number);
        return direction.getEnumConstants()[number];
    }
    /**
     * A tile is live when it is a TileEntity, the boolean method returns false, and its world
     * resolves through LegacyWorlds.hostOrNull.
     */
    private boolean live(Object tile) throws Exception {
        Class<?> base = services.loader().loadClass("net.minecraft.tileentity.TileEntity");
        return base.isInstance(tile) && !(Boolean) base.getMethod("func_145837_r").invoke(tile)
                && LegacyWorlds.hostOrNull(base.getMethod("func_145831_w").invoke(tile)) != null;
    }
    private boolean server(Object tile) throws Exception {
        HostWorldAccess world = LegacyWorlds.hostOrNull(services.loader().loadClass("net.minecraft.tileentity.TileEntity").getMethod("func_145831_w").invoke(tile));
        // Only tiles in a server-side world may transfer fluids.
        return world != null && !world.clientSide();
    }
    /**
     * Returns the name itself when the registry knows it, and null otherwise.
     */
    public String registered(String name) throws Exception {
        if (name == null || !available()) return null;
        return services.items().inLegacy(() -> registry.getMethod("getFluid", String.class).invoke(null, name) == null ? null : name);
    }
    /**
     * Returns an empty list for unsupported or non-live tiles, and when the handler returns no
     * tank info.
     */
    public List<Tank> tanks(Object tile, Integer side) throws Exception {
        if (!supports(tile)) return List.of();
        return services.items().inLegacy(() -> {
            if (!live(tile)) return List.of();
            Object[] info = (Object[]) handler.getMethod("getTankInfo", direction).invoke(tile, side(side));
            if (info == null) return List.of();
            ArrayList<Tank> result = new ArrayList<>();
            for (Object tank : info) {
                if (tank == null) continue;
                int capacity = tank.getClass().getField("capacity").getInt(tank);
                Object stack = tank.getClass().getField("fluid").get(tank);
                // A tank without a stack is reported as empty with a capacity clamped at 0. For
                // example, a capacity of -1 is reported as 0.
                if (stack == null) result.add(new Tank(null, 0, Math.max(0, capacity), false));
                else {
                    int amount = stackType.getField("amount").getInt(stack);
                    // A stack with an amount of 0 or less reports no fluid name. For example, an
                    // amount of -5 becomes Tank(null, 0, capacity, tagged). tagged is true
                    // whenever the stack carries an NBT tag.
                    result.add(new Tank(amount <= 0 ? null : name(stack), Math.max(0, amount),
                            Math.max(0, capacity), stackType.getField("tag").get(stack) != null));
                }
            }
            return List.copyOf(result);
        });
    }
    private String name(Object stack) throws Exception {
        Object fluid = stackType.getMethod("getFluid").invoke(stack);
        return fluid == null ? null : (String) fluidType.getMethod("getName").invoke(fluid);
    }
    /**
     * Returns null for names the registry does not know, which makes fill and drain return early.
     */
    private Object stack(String name, int amount) throws Exception {
        Object fluid = registry.getMethod("getFluid", String.class).invoke(null, name);
        return fluid == null ? null : stackType.getConstructor(fluidType, int.class).newInstance(fluid, amount);
    }
    /**
     * A non-positive amount or a null fluid returns 0 before any reflection. The handler's commit
     * argument is the negation of simulate.
     */
    public int fill(Object tile, Integer side, String fluid, int amount, boolean simulate) throws Exception {
        if (amount <= 0 || fluid == null || !supports(tile)) return 0;
        return (Integer) services.items().inLegacy(() -> {
            if (!live(tile) || !server(tile)) return 0;
            Object stack = stack(fluid, amount);
            if (stack == null) return 0;
            // The original canFill gate is checked before filling.
            if (!(Boolean) handler.getMethod("canFill", direction, fluidType)
                    .invoke(tile, side(side), stackType.getMethod("getFluid").invoke(stack))) return 0;
            return LegacyEnergyAccess.transferred((Integer) handler.getMethod("fill", direction, stackType, boolean.class)
                    .invoke(tile, side(side), stack, !simulate), amount);
        });
    }
    /**
     * A null fluid drains whatever the handler offers. A named fluid drains only that fluid.
     */
    public Tank drain(Object tile, Integer side, String fluid, int amount, boolean simulate) throws Exception {
        if (amount <= 0 || !supports(tile)) return null;
        return services.items().inLegacy(() -> {
            if (!live(tile) || !server(tile)) return null;
            Object drained;
            if (fluid == null) {
                // Without a requested fluid, preview whatever the handler would drain.
                Object preview = handler.getMethod("drain", direction, int.class, boolean.class)
                        .invoke(tile, side(side), amount, false);
                // Rejects a non-committing preview that is tagged or nameless, then checks
                // canDrain for the previewed fluid.
                if (preview == null || stackType.getField("tag").get(preview) != null || name(preview) == null) return null;
                if (!(Boolean) handler.getMethod("canDrain", direction, fluidType)
                        .invoke(tile, side(side), stackType.getMethod("getFluid").invoke(preview))) return null;
                // A simulation returns the preview. A real drain calls the handler again, so the
                // later checks apply to that second result.
                drained = simulate ? preview
                        : handler.getMethod("drain", direction, int.class, boolean.class).invoke(tile, side(side), amount, true);
            } else {
                Object request = stack(fluid, amount);
                if (request == null) return null;
                // The original canDrain gate is checked before draining.
                if (!(Boolean) handler.getMethod("canDrain", direction, fluidType)
                        .invoke(tile, side(side), stackType.getMethod("getFluid").invoke(request))) return null;
                drained = handler.getMethod("drain", direction, stackType, boolean.class).invoke(tile, side(side), request, !simulate);
            }
            if (drained == null) return null;
            int moved = LegacyEnergyAccess.transferred(stackType.getField("amount").getInt(drained), amount);
            String name = name(drained);
            if (moved == 0 || name == null) return null;
            // These checks run after a real drain has already been committed. A mismatch or a
            // tagged result therefore throws.
            if (fluid != null && !fluid.equals(name)) throw new IllegalStateException("Original drain returned " + name + " for request " + fluid);
            if (stackType.getField("tag").get(drained) != null) {
                // A tagged result during simulation is reported as nothing drainable instead of
                // throwing.
                if (simulate) return null;
                throw new IllegalStateException("Original drain returned NBT-bearing " + name);
            }
            // Drain results report capacity 0 and untagged.
            return new Tank(name, moved, 0, false);
        });
    }
}
