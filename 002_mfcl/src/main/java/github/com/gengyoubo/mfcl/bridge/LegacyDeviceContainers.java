/*
 * Intercepts GUI openings made by original mod code while a device activation is active on the
 * current thread, and records each one as an Open that the caller reads back from its Capture.
 * capture or captureItem installs the thread-local Capture, and close clears it. While it is
 * installed, openGui, openInventory and openProvider fill its opened slot instead of showing
 * anything; without it they return false. clientGui later replays a recorded Descriptor to build
 * the matching client screen, and attachViewer binds a captured container to a window id.
 * Separately, withDrops routes entities dropped on this thread to a sink and records them, and
 * per-loader registries hold GUI providers and predicted container class names.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

/** Captures original containers opened during a device activation. */
public final class LegacyDeviceContainers {
    /**
     * Identifies a captured GUI so clientGui can rebuild it. mod is a mod id, an empty string for
     * chest inventories, or mfcl:provider/ followed by a provider id. inventory marks a chest from
     * openInventory, item marks an openGui call made under captureItem, and itemSlot stays -1
     * unless the capture was for an item.
     */
    public record Descriptor(String mod, int id, int x, int y, int z, boolean inventory, boolean item, int itemSlot) {
        /**
         * Defaults item to false, which the next constructor in turn completes with itemSlot -1.
         */
        public Descriptor(String mod, int id, int x, int y, int z, boolean inventory) {
            this(mod, id, x, y, z, inventory, false);
        }

        public Descriptor(String mod, int id, int x, int y, int z, boolean inventory, boolean item) {
            this(mod, id, x, y, z, inventory, item, -1);
        }
    }

    /**
     * Pairs a descriptor with the container built by original code and the player it was opened
     * for; attachViewer takes its class loader from this player.
     */
    public record Open(Descriptor descriptor, Object container, Object player) {}

    /**
     * Supplies both sides of a registered GUI from a source tile entity: openProvider calls
     * container during a capture, and clientGui calls screen on the client.
     */
    public interface GuiProvider {
        Object container(Object player, Object source) throws Exception;

        Object screen(Object player, Object source) throws Exception;
    }

    /**
     * Receives each entity passed to drop while a withDrops scope is active on the thread.
     */
    @FunctionalInterface public interface DropSink { void accept(Object entity) throws Exception; }

    /**
     * Holds the active Capture for this thread; null means GUI openings are not intercepted and
     * the open methods return false.
     */
    private static final ThreadLocal<Capture> CURRENT = new ThreadLocal<>();
    /**
     * Keyed by the original class loader; WeakHashMap drops a loader's providers once the loader
     * is no longer strongly reachable.
     */
    private static final Map<ClassLoader, Map<String, GuiProvider>> PROVIDERS = new WeakHashMap<>();
    /**
     * Container class names registered per defining loader, consulted by predicts.
     */
    private static final Map<ClassLoader, Set<String>> PREDICTED =
            new WeakHashMap<>();

    public static synchronized void registerPredictedContainer(ClassLoader loader, String type) {
        PREDICTED.computeIfAbsent(loader, ignored -> new HashSet<>()).add(type);
    }

    /**
     * Looks up by the container's own class loader and exact class name, so a name registered
     * under another loader does not match; an unknown loader yields an empty set and false.
     */
    public static synchronized boolean predicts(Object container) {
        return PREDICTED.getOrDefault(container.getClass().getClassLoader(), Set.of())
                .contains(container.getClass().getName());
    }

    public static synchronized void registerProvider(ClassLoader loader, String id, GuiProvider provider) {
        PROVIDERS.computeIfAbsent(loader, ignored -> new HashMap<>()).put(id, provider);
    }

    /**
     * Throws instead of returning null, so a missing registration fails at the call; both
     * openProvider and clientGui resolve providers here.
     */
    private static synchronized GuiProvider provider(ClassLoader loader, String id) {
        Map<String, GuiProvider> providers = PROVIDERS.get(loader);
        if (providers == null || !providers.containsKey(id)) throw new IllegalArgumentException("Unknown original GUI provider: " + id);
        return providers.get(id);
    }

    /**
     * Returns false when no capture is active or the source is not a tile entity, leaving the
     * caller to handle the open. Otherwise it returns true even when the provider yields no
     * container, in which case nothing is recorded. The descriptor gets id 0 and the tile's three
     * int fields as x, y and z, so clientGui can find the same tile later.
     */
    public static boolean openProvider(String id, Object player, Object source) throws Exception {
        Capture capture = CURRENT.get(); if (capture == null) return false;
        ClassLoader loader = capture.services.loader();
        // Loaded through the capture's loader so isInstance tests against the original class
        // rather than a same-named host class.
        Class<?> tile = loader.loadClass("net.minecraft.tileentity.TileEntity");
        if (!tile.isInstance(source)) return false;
        Object container = provider(loader, id).container(player, source);
        if (container != null) capture.opened = new Open(new Descriptor("mfcl:provider/" + id, 0,
                tile.getField("field_145851_c").getInt(source), tile.getField("field_145848_d").getInt(source),
                tile.getField("field_145849_e").getInt(source), false), container, player);
        return true;
    }

    /**
     * Current drop sink for this thread; it is set only inside withDrops.
     */
    private static final ThreadLocal<DropSink> DROPS = new ThreadLocal<>();
    /**
     * Entities dropped in the innermost withDrops scope, in the order drop received them.
     */
    private static final ThreadLocal<List<Object>> PENDING_DROPS = new ThreadLocal<>();

    /**
     * Returns an unmodifiable copy, or an empty list outside any scope, so callers cannot change
     * the scope's record.
     */
    static List<Object> pendingDrops() {
        List<Object> drops = PENDING_DROPS.get();
        return drops == null ? List.of() : List.copyOf(drops);
    }

    /**
     * Scopes nest. The previous sink and list are saved and restored in finally, so an inner scope
     * starts with a fresh empty list. After the inner scope returns or throws, the outer scope
     * sees its own list again, without the inner drops. On the outermost exit both thread-locals
     * are removed rather than left set.
     */
    public static <T> T withDrops(DropSink sink, Callable<T> action) throws Exception {
        DropSink previous = DROPS.get(); List<Object> pending = PENDING_DROPS.get();
        DROPS.set(sink); PENDING_DROPS.set(new ArrayList<>());
        try { return action.call(); }
        finally {
            if (previous == null) DROPS.remove(); else DROPS.set(previous);
            if (pending == null) PENDING_DROPS.remove(); else PENDING_DROPS.set(pending);
        }
    }

    /**
     * Returns false outside a withDrops scope, so the caller spawns the entity itself. The entity
     * is recorded before the sink runs, so it stays in the pending list even if the sink throws.
     */
    public static boolean drop(Object entity) throws Exception {
        DropSink sink = DROPS.get(); if (sink == null) return false;
        PENDING_DROPS.get().add(entity); sink.accept(entity); return true;
    }

    /**
     * Owns the thread's capture slot from creation until close. opened keeps only the last GUI
     * recorded, so a second opening in the same activation replaces the first.
     */
    public static final class Capture implements AutoCloseable {
        final LegacyServices services;
        /**
         * Set by captureItem; makes openGui read an int from the player inventory as itemSlot and
         * flag the descriptor as an item GUI.
         */
        final boolean item;
        Open opened;

        private Capture(LegacyServices services, boolean item) { this.services = services; this.item = item; }

        public Open opened() { return opened; }

        @Override
        public void close() { CURRENT.remove(); }
    }

    private LegacyDeviceContainers() {}

    public static Capture capture(LegacyServices services) { return capture(services, false); }

    public static Capture captureItem(LegacyServices services) { return capture(services, true); }

    /**
     * Rejects a second capture on the same thread, so the previous one must be closed first, for
     * example with try-with-resources.
     */
    private static Capture capture(LegacyServices services, boolean item) {
        if (CURRENT.get() != null) throw new IllegalStateException("Nested device activation");
        Capture capture = new Capture(services, item); CURRENT.set(capture); return capture;
    }

    /**
     * Fetches the NetworkRegistry singleton from the original loader; openGui and clientGui call
     * this once to look up the method and again for the receiver.
     */
    private static Object registry(ClassLoader loader) throws Exception {
        return loader.loadClass("cpw.mods.fml.common.network.NetworkRegistry").getField("INSTANCE").get(null);
    }

    /**
     * Resolves the mod object to its owning ModContainer through FML and throws if none owns it.
     * On a client world it asks the registry for the local screen and returns true without
     * recording anything. On a server world it builds the remote container and, if one is
     * returned, records it. The record holds the owner's mod id, the request's id and coordinates,
     * and the item flag and slot from the capture.
     */
    public static boolean openGui(Object player, Object mod, int id, Object world, int x, int y, int z)
            throws Exception {
        Capture capture = CURRENT.get(); if (capture == null) return false;
        ClassLoader loader = capture.services.loader();
        // When the world's boolean field_72995_K is true, the client branch below is taken.
        boolean client = loader.loadClass("net.minecraft.world.World").getField("field_72995_K").getBoolean(world);
        Object common = loader.loadClass("cpw.mods.fml.common.FMLCommonHandler").getMethod("instance").invoke(null);
        Object owner = common.getClass().getMethod("findContainerFor", Object.class).invoke(common, mod);
        if (owner == null) throw new IllegalArgumentException("No original mod owns the GUI request");
        Class<?> ownerType = loader.loadClass("cpw.mods.fml.common.ModContainer");
        if (client) {
            Object screen = registry(loader).getClass().getMethod("getLocalGuiContainer", ownerType,
                    loader.loadClass("net.minecraft.entity.player.EntityPlayer"), int.class,
                    loader.loadClass("net.minecraft.world.World"), int.class, int.class, int.class)
                    .invoke(registry(loader), owner, player, id, world, x, y, z);
            // Only a screen that is not a GuiContainer is shown; a GuiContainer result is dropped,
            // and the call still reports the request as handled.
            if (screen != null && !loader.loadClass("net.minecraft.client.gui.inventory.GuiContainer").isInstance(screen))
                LegacyGuiGraphics.showScreen(screen);
            return true;
        }
        Object container = registry(loader).getClass().getMethod("getRemoteGuiContainer", ownerType,
                loader.loadClass("net.minecraft.entity.player.EntityPlayerMP"), int.class,
                loader.loadClass("net.minecraft.world.World"), int.class, int.class, int.class)
                .invoke(registry(loader), owner, player, id, world, x, y, z);
        Object inventory = loader.loadClass("net.minecraft.entity.player.EntityPlayer").getField("field_71071_by").get(player);
        // Stays -1 when the capture is not for an item, matching the Descriptor default.
        int itemSlot = capture.item ? inventory.getClass().getField("field_70461_c").getInt(inventory) : -1;
        if (container != null) capture.opened = new Open(new Descriptor(
                (String) ownerType.getMethod("getModId").invoke(owner), id, x, y, z, false, capture.item, itemSlot), container, player);
        return true;
    }

    /**
     * Builds a ContainerChest over the player's inventory and the given inventory. It then
     * requires the inventory to be a tile entity so its coordinates can be recorded, and throws
     * otherwise. The descriptor gets an empty mod id, id 0 and inventory set to true, which steers
     * clientGui to its chest branch.
     */
    public static boolean openInventory(Object player, Object inventory) throws Exception {
        Capture capture = CURRENT.get(); if (capture == null) return false;
        ClassLoader loader = capture.services.loader();
        Class<?> inv = loader.loadClass("net.minecraft.inventory.IInventory");
        Object playerInventory = loader.loadClass("net.minecraft.entity.player.EntityPlayer")
                .getField("field_71071_by").get(player);
        Object container = loader.loadClass("net.minecraft.inventory.ContainerChest")
                .getConstructor(inv, inv).newInstance(playerInventory, inventory);
        Class<?> tile = loader.loadClass("net.minecraft.tileentity.TileEntity");
        if (!tile.isInstance(inventory)) throw new UnsupportedOperationException("Inventory GUI needs a positioned original tile");
        capture.opened = new Open(new Descriptor("", 0,
                tile.getField("field_145851_c").getInt(inventory), tile.getField("field_145848_d").getInt(inventory),
                tile.getField("field_145849_e").getInt(inventory), true), container, player);
        return true;
    }

    /**
     * Rebuilds a client screen from a descriptor, checking three cases in order. A mfcl:provider/
     * prefix goes to that provider's screen with the tile at the descriptor's coordinates. An
     * inventory descriptor builds a GuiChest over the tile there. Anything else asks the network
     * registry for the mod's local GUI by id. For example, mod mfcl:provider/press at 10, 64, -3
     * strips the 14-character prefix and calls provider press with the tile at those coordinates.
     */
    public static Object clientGui(LegacyServices services, Descriptor descriptor, Object player, Object world)
            throws Exception {
        ClassLoader loader = services.loader();
        if (descriptor.mod().startsWith("mfcl:provider/")) {
            Object source = loader.loadClass("net.minecraft.world.World")
                    .getMethod("func_147438_o", int.class, int.class, int.class)
                    .invoke(world, descriptor.x(), descriptor.y(), descriptor.z());
            // The provider branch fails fast when no tile exists at the recorded position.
            if (source == null) throw new IllegalStateException("Original GUI tile is missing");
            return provider(loader, descriptor.mod().substring("mfcl:provider/".length())).screen(player, source);
        }
        if (descriptor.inventory()) {
            Object inventory = loader.loadClass("net.minecraft.world.World")
                    .getMethod("func_147438_o", int.class, int.class, int.class)
                    .invoke(world, descriptor.x(), descriptor.y(), descriptor.z());
            Object playerInventory = loader.loadClass("net.minecraft.entity.player.EntityPlayer")
                    .getField("field_71071_by").get(player);
            Class<?> inv = loader.loadClass("net.minecraft.inventory.IInventory");
            return loader.loadClass("net.minecraft.client.gui.inventory.GuiChest")
                    .getConstructor(inv, inv).newInstance(playerInventory, inventory);
        }
        Object fml = loader.loadClass("cpw.mods.fml.common.Loader").getMethod("instance").invoke(null);
        // Finds the owner by the descriptor's mod id in FML's indexed mod list; openGui recorded
        // this id from getModId.
        Object owner = ((Map<?, ?>) fml.getClass().getMethod("getIndexedModList").invoke(fml)).get(descriptor.mod());
        return registry(loader).getClass().getMethod("getLocalGuiContainer",
                loader.loadClass("cpw.mods.fml.common.ModContainer"),
                loader.loadClass("net.minecraft.entity.player.EntityPlayer"), int.class,
                loader.loadClass("net.minecraft.world.World"), int.class, int.class, int.class)
                .invoke(registry(loader), owner, player, descriptor.id(), world,
                        descriptor.x(), descriptor.y(), descriptor.z());
    }

    /**
     * Returns the list object held in the container's field_75151_b, cast rather than copied.
     */
    public static List<?> slots(Object container) throws Exception {
        return (List<?>) container.getClass().getField("field_75151_b").get(container);
    }

    /**
     * Sets the window id on the captured container and stores the container on the player's
     * field_71070_bA. Only then does it register the player through func_75132_a as an ICrafting
     * listener. All types are loaded from the player's own class loader.
     */
    public static void attachViewer(Open opened, int windowId) throws Exception {
        ClassLoader loader = opened.player().getClass().getClassLoader();
        Class<?> container = loader.loadClass("net.minecraft.inventory.Container");
        container.getField("field_75152_c").setInt(opened.container(), windowId);
        loader.loadClass("net.minecraft.entity.player.EntityPlayer").getField("field_71070_bA")
                .set(opened.player(), opened.container());
        container.getMethod("func_75132_a", loader.loadClass("net.minecraft.inventory.ICrafting"))
                .invoke(opened.container(), opened.player());
    }
}
