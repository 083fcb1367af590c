/*
 * Lists, inspects and moves Forge fluids held by legacy tile entities, item containers and
 * registries, reaching every legacy type by reflection through the services' class loader.
 * available() resolves the core Forge fluid classes once into shared fields, and every public
 * operation checks it first, returning an empty list, null, false or 0 when they are missing. Work
 * that touches legacy objects runs inside services.items().inLegacy, and item stacks cross over as
 * LegacyClientData.Stack values that are materialized into legacy stacks and snapshotted back.
 * Tile-entity fill and drain act only on live tiles in a server-side world.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Reflective Forge fluid-handler and fluid-container access for original tile entities and item stacks. */
public final class LegacyFluidAccess {
    /**
     * One tank as reported by tanks(): fluid is null for an empty tank, amount and capacity are
     * clamped to at least 0, and tagged marks a fluid stack carrying an NBT tag; drain() reuses it
     * with capacity 0.
     */
    public record Tank(String fluid, int amount, int capacity, boolean tagged) {}
    /**
     * One fluid block found by catalog(): its registry key, whether it is a BlockFluidFinite, and
     * the raw quantaPerBlock and densityDir field values.
     */
    public record FluidBlock(String key, boolean finite, int quanta,
            int densityDirection, boolean liquidMaterial) {}
    /**
     * One registered fluid as listed by catalog(); bucket is null when no 1000-unit container
     * built on the empty-bucket item is registered, and blocks may be empty.
     */
    public record Definition(String name, String description, int density, int viscosity,
            int temperature, int luminosity, boolean gaseous, int color, String icon,
            LegacyClientData.Stack bucket, List<FluidBlock> blocks) {}
    public record Container(String fluid, int amount, int capacity, boolean tagged) {}

    private final LegacyServices services;
    /**
     * Filled by available(); only handler is tested afterwards, so a load that fails partway still
     * reads as unavailable even if earlier fields were set.
     */
    private Class<?> handler;
    private Class<?> direction;
    private Class<?> fluidType;
    private Class<?> stackType;
    private Class<?> registry;
    /**
     * Set after the first attempt whether or not it succeeded, so missing classes are looked up
     * only once.
     */
    private boolean checked;

    public LegacyFluidAccess(LegacyServices services) { this.services = services; }

    /**
     * Synchronized so concurrent first callers cannot interleave the class loading with the checks
     * in other threads.
     */
    public synchronized boolean available() {
        if (!checked) {
            try {
                ClassLoader loader = services.loader();
                handler = loader.loadClass("net.minecraftforge.fluids.IFluidHandler");
                direction = loader.loadClass("net.minecraftforge.common.util.ForgeDirection");
                fluidType = loader.loadClass("net.minecraftforge.fluids.Fluid");
                stackType = loader.loadClass("net.minecraftforge.fluids.FluidStack");
                registry = loader.loadClass("net.minecraftforge.fluids.FluidRegistry");
            } catch (ClassNotFoundException absent) {
                // Any missing class marks the whole bridge unavailable; classes after the failing
                // one are not loaded.
                handler = null;
            }
            checked = true;
        }
        return handler != null;
    }
    /**
     * Builds the fluid list in three passes: blocks whose class extends BlockFluidBase, then
     * registered bucket containers, then one Definition per fluid name sorted by name.
     */
    public List<Definition> catalog() throws Exception {
        if (!available()) return List.of();
        return services.items().inLegacy(() -> {
            ClassLoader loader = services.loader();
            Class<?> base = loader.loadClass("net.minecraftforge.fluids.BlockFluidBase");
            Class<?> finite = loader.loadClass("net.minecraftforge.fluids.BlockFluidFinite");
            Class<?> oldBlock = loader.loadClass("net.minecraft.block.Block");
            // The static block registry; keyOf turns a block into its registry key string.
            Object blocks = oldBlock.getField("field_149771_c").get(null);
            Method keyOf = blocks.getClass().getMethod("func_148750_c", Object.class);
            // Copies the registered fluids so fluids found only through blocks can be added below
            // without touching Forge's own map.
            var found = new LinkedHashMap<String, Object>((Map<String, Object>) registry
                    .getMethod("getRegisteredFluids").invoke(null));
            var byName = new HashMap<String, List<FluidBlock>>();
            // The two fields are non-public, so they are opened once here and read per block.
            Field quanta = base.getDeclaredField("quantaPerBlock");
            quanta.setAccessible(true);
            Field directionField = base.getDeclaredField("densityDir");
            directionField.setAccessible(true);
            for (Object block : (Iterable<?>) blocks) {
                if (!base.isInstance(block)) continue;
                String key = (String) keyOf.invoke(blocks, block);
                // Blocks with no key or in the minecraft namespace are skipped.
                if (key == null || key.startsWith("minecraft:")) continue;
                Object fluid = base.getMethod("getFluid").invoke(block);
                if (fluid == null) continue;
                String name = (String) fluidType.getMethod("getName").invoke(fluid);
                // A block's fluid missing from the registry is added under its name; a different
                // object already under that name aborts the whole catalog with an exception.
                Object existing = found.putIfAbsent(name, fluid);
                if (existing != null && existing != fluid)
                    throw new IllegalStateException("Conflicting original fluid identities: " + name);
                Object material = oldBlock.getMethod("func_149688_o").invoke(block);
                boolean liquid = (Boolean) loader.loadClass(
                        "net.minecraft.block.material.Material").getMethod("func_76224_d").invoke(material);
                byName.computeIfAbsent(name, ignored -> new ArrayList<>()).add(new FluidBlock(
                        key, finite.isInstance(block), quanta.getInt(block), directionField.getInt(block), liquid));
            }
            var bucketItems = new HashMap<String, LegacyClientData.Stack>();
            Class<?> containers = loader.loadClass("net.minecraftforge.fluids.FluidContainerRegistry");
            Object emptyBucket = containers.getField("EMPTY_BUCKET").get(null);
            // The item of Forge's empty bucket; a container counts as a bucket only when its empty
            // stack has this same item and its fluid amount is exactly 1000.
            Object bucketItem = stackTypeForItems(loader).getMethod("func_77973_b").invoke(emptyBucket);
            for (Object container : (Object[]) containers.getMethod("getRegisteredFluidContainerData").invoke(null)) {
                Class<?> ct = container.getClass();
                Object oldFluid = ct.getField("fluid").get(container);
                Object empty = ct.getField("emptyContainer").get(container);
                Object filled = ct.getField("filledContainer").get(container);
                if (oldFluid == null || empty == null || filled == null
                        || stackType.getField("amount").getInt(oldFluid) != 1000
                        || stackTypeForItems(loader).getMethod("func_77973_b").invoke(empty) != bucketItem) continue;
                String name = name(oldFluid);
                // The first qualifying filled container per fluid name wins; later ones for the
                // same fluid are ignored.
                if (name != null) bucketItems.putIfAbsent(name, services.items().snapshot(filled));
            }
            var definitions = new ArrayList<Definition>();
            for (var entry : found.entrySet()) {
                String name = entry.getKey();
                // Vanilla water and lava are not listed.
                if (name.equals("water") || name.equals("lava")) continue;
                Object fluid = entry.getValue();
                // Fluids without a still icon get a null icon name.
                Object icon = fluidType.getMethod("getStillIcon").invoke(fluid);
                String iconName = null;
                if (icon != null) iconName = (String) loader.loadClass("net.minecraft.util.IIcon")
                        .getMethod("func_94215_i").invoke(icon);
                definitions.add(new Definition(name,
                        (String) fluidType.getMethod("getUnlocalizedName").invoke(fluid),
                        (Integer) fluidType.getMethod("getDensity").invoke(fluid),
                        (Integer) fluidType.getMethod("getViscosity").invoke(fluid),
                        (Integer) fluidType.getMethod("getTemperature").invoke(fluid),
                        (Integer) fluidType.getMethod("getLuminosity").invoke(fluid),
                        (Boolean) fluidType.getMethod("isGaseous").invoke(fluid),
                        (Integer) fluidType.getMethod("getColor").invoke(fluid),
                        iconName, bucketItems.get(name), List.copyOf(byName.getOrDefault(name, List.of()))));
            }
            // Sorting by name keeps the order stable between calls; List.copyOf then makes the
            // result unmodifiable.
            definitions.sort(Comparator.comparing(Definition::name));
            return List.copyOf(definitions);
        });
    }

    private static Class<?> stackTypeForItems(ClassLoader loader) throws ClassNotFoundException {
        return loader.loadClass("net.minecraft.item.ItemStack");
    }

    /** Keys of all original item stacks registered with Forge as filled or empty fluid containers. */
    public Set<String> containerKeys() throws Exception {
        // Without Forge fluids the key set is empty.
        if (!available()) return Set.of();
        return services.items().inLegacy(() -> {
            var result = new HashSet<String>();
            Class<?> type = services.loader()
                    .loadClass("net.minecraftforge.fluids.FluidContainerRegistry");
            for (Object data : (Object[]) type.getMethod("getRegisteredFluidContainerData").invoke(null))
                for (String field : List.of("filledContainer", "emptyContainer")) {
                    Object stack = data.getClass().getField(field).get(data);
                    if (stack != null) {
                        LegacyClientData.Stack snapshot = services.items().snapshot(stack);
                        // Stacks whose snapshot is null are dropped, and a key used by several
                        // containers appears once.
                        if (snapshot != null) result.add(snapshot.key());
                    }
                }
            return Set.copyOf(result);
        });
    }

    /** Inspects a container through the original container registry; null if the stack is not a container. */
    public Container container(LegacyClientData.Stack value) throws Exception {
        if (value == null || !available()) return null;
        return services.items().inLegacy(() -> {
            Class<?> itemStack = stackTypeForItems(services.loader());
            Class<?> type = services.loader()
                    .loadClass("net.minecraftforge.fluids.FluidContainerRegistry");
            Object stack = services.items().materialize(value);
            // Non-containers return null before any fluid lookup.
            if (!(Boolean) type.getMethod("isContainer", itemStack).invoke(null, stack)) return null;
            Object fluid = type.getMethod("getFluidForFilledItem", itemStack).invoke(null, stack);
            int capacity = (Integer) type.getMethod("getContainerCapacity", itemStack).invoke(null, stack);
            // An empty container gives a null fluid with amount 0; capacity is clamped to at least
            // 0 in both branches.
            return fluid == null ? new Container(null, 0, Math.max(0, capacity), false)
                    : new Container(name(fluid), stackType.getField("amount").getInt(fluid),
                            Math.max(0, capacity), stackType.getField("tag").get(fluid) != null);
        });
    }

    /** Fills a container through Forge's container registry; returns the filled stack or null. */
    public LegacyClientData.Stack fillContainer(LegacyClientData.Stack value, String fluid,
            int amount) throws Exception {
        if (value == null || fluid == null || amount <= 0 || !available()) return null;
        return services.items().inLegacy(() -> {
            Class<?> itemStack = stackTypeForItems(services.loader());
            Class<?> type = services.loader()
                    .loadClass("net.minecraftforge.fluids.FluidContainerRegistry");
            // An unknown fluid name gives null without calling the registry's fill.
            Object oldFluid = stack(fluid, amount);
            if (oldFluid == null) return null;
            Object result = type.getMethod("fillFluidContainer", stackType, itemStack)
                    .invoke(null, oldFluid, services.items().materialize(value));
            return result == null ? null : services.items().snapshot(result);
        });
    }

    /** Drains a filled container through Forge's container registry; returns the emptied stack or null. */
    public LegacyClientData.Stack drainContainer(LegacyClientData.Stack value) throws Exception {
        if (value == null || !available()) return null;
        return services.items().inLegacy(() -> {
            Class<?> itemStack = stackTypeForItems(services.loader());
            Class<?> type = services.loader()
                    .loadClass("net.minecraftforge.fluids.FluidContainerRegistry");
            Object result = type.getMethod("drainFluidContainer", itemStack)
                    .invoke(null, services.items().materialize(value));
            return result == null ? null : services.items().snapshot(result);
        });
    }

    /**
     * True only for a non-null object implementing IFluidHandler while Forge fluids are loaded.
     */
    public boolean supports(Object tile) { return tile != null && available() && handler.isInstance(tile); }

    /**
     * Maps a side number to the ForgeDirection constant at that ordinal; null is treated as 6, and
     * anything outside 0..6, such as 7, throws.
     */
    private Object side(Integer side) {
        int value = side == null ? 6 : side;
        if (value < 0 || value > 6) throw new IllegalArgumentException("Invalid fluid side: " + value);
        return direction.getEnumConstants()[value];
    }

    /**
     * A tile counts as live when it is a TileEntity, the first no-argument call returns false, and
     * its world maps to a host world.
     */
    private boolean live(Object tile) throws Exception {
        Class<?> type = services.loader().loadClass("net.minecraft.tileentity.TileEntity");
        return type.isInstance(tile)
                && !(Boolean) type.getMethod("func_145837_r").invoke(tile)
                && LegacyWorlds.hostOrNull(type.getMethod("func_145831_w").invoke(tile)) != null;
    }

    /**
     * True only when the tile's world maps to a host world that is not client-side.
     */
    private boolean server(Object tile) throws Exception {
        HostWorldAccess host = LegacyWorlds.hostOrNull(services.loader()
                .loadClass("net.minecraft.tileentity.TileEntity").getMethod("func_145831_w").invoke(tile));
        return host != null && !host.clientSide();
    }

    /** Returns the name if the original fluid registry knows it, otherwise null. */
    public String registered(String name) throws Exception {
        if (name == null || !available()) return null;
        // Returns the given name itself, not a normalized one, when the registry resolves it.
        return services.items().inLegacy(() ->
                registry.getMethod("getFluid", String.class).invoke(null, name) == null ? null : name);
    }

    public List<Tank> tanks(Object tile, Integer side) throws Exception {
        if (!supports(tile)) return List.of();
        return services.items().inLegacy(() -> {
            if (!live(tile)) return List.of();
            // An IFluidHandler may return a null array, which yields an empty list; null entries
            // inside it are skipped.
            Object[] info = (Object[]) handler.getMethod("getTankInfo", direction).invoke(tile, side(side));
            if (info == null) return List.of();
            var result = new ArrayList<Tank>();
            for (Object tank : info) {
                if (tank == null) continue;
                int capacity = tank.getClass().getField("capacity").getInt(tank);
                Object stack = tank.getClass().getField("fluid").get(tank);
                if (stack == null) result.add(new Tank(null, 0, Math.max(0, capacity), false));
                else {
                    int amount = stackType.getField("amount").getInt(stack);
                    // A stack with a non-positive amount is reported as no fluid: amount -5 gives
                    // a null fluid and amount 0.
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
     * Builds a legacy FluidStack of the given amount, or null when the registry has no fluid by
     * that name.
     */
    private Object stack(String name, int amount) throws Exception {
        Object fluid = registry.getMethod("getFluid", String.class).invoke(null, name);
        return fluid == null ? null : stackType.getConstructor(fluidType, int.class).newInstance(fluid, amount);
    }

    /**
     * Returns how much was filled, taken from LegacyEnergyAccess.transferred applied to the
     * handler's result and the requested amount; simulate is passed inverted as the handler's
     * doFill flag.
     */
    public int fill(Object tile, Integer side, String fluid, int amount, boolean simulate)
            throws Exception {
        if (amount <= 0 || fluid == null || !supports(tile)) return 0;
        return services.items().inLegacy(() -> {
            // Client-side or dead tiles are never filled.
            if (!live(tile) || !server(tile)) return 0;
            Object stack = stack(fluid, amount);
            if (stack == null) return 0;
            // canFill is asked first so a refusing handler is never called to fill.
            if (!(Boolean) handler.getMethod("canFill", direction, fluidType)
                    .invoke(tile, side(side), stackType.getMethod("getFluid").invoke(stack))) return 0;
            return LegacyEnergyAccess.transferred((Integer) handler.getMethod("fill", direction,
                    stackType, boolean.class).invoke(tile, side(side), stack, !simulate), amount);
        });
    }

    /** With a null fluid, drains whatever fluid the handler reports first. */
    public Tank drain(Object tile, Integer side, String fluid, int amount, boolean simulate)
            throws Exception {
        if (amount <= 0 || !supports(tile)) return null;
        return services.items().inLegacy(() -> {
            if (!live(tile) || !server(tile)) return null;
            Object drained;
            // With no fluid named, a non-executing drain previews what the handler would give;
            // tagged or nameless previews are refused.
            if (fluid == null) {
                Object preview = handler.getMethod("drain", direction, int.class, boolean.class)
                        .invoke(tile, side(side), amount, false);
                if (preview == null || stackType.getField("tag").get(preview) != null
                        || name(preview) == null) return null;
                if (!(Boolean) handler.getMethod("canDrain", direction, fluidType)
                        .invoke(tile, side(side), stackType.getMethod("getFluid").invoke(preview)))
                    return null;
                // A simulated drain returns the preview itself; a real one drains by amount again,
                // this time for real.
                drained = simulate ? preview : handler.getMethod("drain", direction, int.class,
                        boolean.class).invoke(tile, side(side), amount, true);
            } else {
                Object request = stack(fluid, amount);
                if (request == null) return null;
                if (!(Boolean) handler.getMethod("canDrain", direction, fluidType)
                        .invoke(tile, side(side), stackType.getMethod("getFluid").invoke(request)))
                    return null;
                // A named drain passes the FluidStack request, with simulate inverted as the
                // doDrain flag.
                drained = handler.getMethod("drain", direction, stackType, boolean.class)
                        .invoke(tile, side(side), request, !simulate);
            }
            if (drained == null) return null;
            // The amount actually moved, from LegacyEnergyAccess.transferred on the drained amount
            // and the request; 0 or a nameless result gives null.
            int moved = LegacyEnergyAccess.transferred(stackType.getField("amount").getInt(drained), amount);
            String name = name(drained);
            if (moved == 0 || name == null) return null;
            // A handler that returns a different fluid than the one named makes the call throw.
            if (fluid != null && !fluid.equals(name)) throw new IllegalStateException(
                    "Original drain returned " + name + " for request " + fluid);
            // Tagged fluid is refused: a simulation just returns null, while a real drain that
            // already removed it throws.
            if (stackType.getField("tag").get(drained) != null) {
                if (simulate) return null;
                throw new IllegalStateException("Original drain returned NBT-bearing " + name);
            }
            // Capacity is 0 because a drained amount has no tank capacity.
            return new Tank(name, moved, 0, false);
        });
    }
}
