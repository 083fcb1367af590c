/*
 * Records GUI-open requests that legacy code makes during a device activation in a per-thread
 * capture instead of opening them directly, so the host can later rebuild the same GUI from a
 * Descriptor. A caller starts a Capture with capture or captureItem, runs legacy code that calls
 * openGui, openInventory or openProvider, reads opened() and then closes the capture; each open
 * method returns false when the thread has no active capture. Providers, predicted container types
 * and effect listeners sit in registries keyed by class loader and guarded by the class lock.
 * clientGui turns a descriptor back into a screen on the client, and withDrops with drop sends
 * dropped entities to a per-thread sink.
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

public final class LegacyDeviceContainers {
    /**
     * The mod component is an owning mod id, the empty string for a plain inventory, or
     * "mfcl:provider/" followed by a provider id; itemSlot is -1 when no held item is involved,
     * and the shorter constructors default item to false and itemSlot to -1.
     */
    public record Descriptor(String mod, int id, int x, int y, int z, boolean inventory, boolean item, int itemSlot) {
        public Descriptor(String mod, int id, int x, int y, int z, boolean inventory) {
            this(mod, id, x, y, z, inventory, false);
        }
        public Descriptor(String mod, int id, int x, int y, int z, boolean inventory, boolean item) {
            this(mod, id, x, y, z, inventory, item, -1);
        }
    }
    public record Open(Descriptor descriptor, Object container, Object player) {}
    public interface GuiProvider {
        Object container(Object player, Object source) throws Exception;
        Object screen(Object player, Object source) throws Exception;
    }
    @FunctionalInterface
    public interface PlayerEffectsListener { void changed(Object container, Object player) throws Exception; }
    @FunctionalInterface
    public interface DropSink { void accept(Object entity) throws Exception; }
    /**
     * Holds at most one Capture per thread, because capture throws while one is set, so
     * activations cannot nest.
     */
    private static final ThreadLocal<Capture> CURRENT = new ThreadLocal<>();
    /**
     * Outer maps are weak on the class loader so a discarded loader's entries can be collected;
     * the inner maps are plain and are only touched under the class lock.
     */
    private static final Map<ClassLoader, Map<String, GuiProvider>> PROVIDERS = new WeakHashMap<>();
    private static final Map<ClassLoader, Set<String>> PREDICTED = new WeakHashMap<>();
    private static final Map<ClassLoader, Map<String, PlayerEffectsListener>> EFFECT_LISTENERS = new WeakHashMap<>();
    public static synchronized void registerPlayerEffectsListener(ClassLoader loader, String type, PlayerEffectsListener listener) {
        EFFECT_LISTENERS.computeIfAbsent(loader, ignored -> new HashMap<>()).put(type, listener);
    }
    /**
     * The listener is found by the container's own loader and exact class name under the lock but
     * is called outside it, so listener code can use the registries; with no listener nothing
     * happens.
     */
    public static void playerEffectsChanged(Open opened) throws Exception {
        PlayerEffectsListener listener;
        synchronized (LegacyDeviceContainers.class) {
            listener = EFFECT_LISTENERS.getOrDefault(
                    opened.container().getClass().getClassLoader(), Map.of()).get(opened.container().getClass().getName());
        }
        if (listener != null) listener.changed(opened.container(), opened.player());
    }
    public static synchronized void registerPredictedContainer(ClassLoader loader, String type) {
        PREDICTED.computeIfAbsent(loader, ignored -> new HashSet<>()).add(type);
    }
    /**
     * Matches only the exact runtime class name registered for the same loader, so a subclass of a
     * registered type is not predicted.
     */
    public static synchronized boolean predicts(Object container) {
        return PREDICTED.getOrDefault(container.getClass().getClassLoader(), Set.of()).contains(container.getClass().getName());
    }
    public static synchronized void registerProvider(ClassLoader loader, String id, GuiProvider provider) {
        PROVIDERS.computeIfAbsent(loader, ignored -> new HashMap<>()).put(id, provider);
    }
    /**
     * Throws IllegalArgumentException for an id that was never registered on this loader instead
     * of returning null.
     */
    private static synchronized GuiProvider provider(ClassLoader loader, String id) {
        Map<String, GuiProvider> providers = PROVIDERS.get(loader);
        if (providers == null || !providers.containsKey(id)) {
            throw new IllegalArgumentException("Unknown original GUI provider: " + id);
        }
        return providers.get(id);
    }
    /**
     * Returns false with no capture or when the source is not a tile, and true otherwise even if
     * the provider built no container, in which case nothing is recorded; the descriptor's mod is
     * "mfcl:provider/" plus the id, which clientGui strips off again.
     */
    public static boolean openProvider(String id, Object player, Object source) throws Exception {
        Capture capture = CURRENT.get();
        if (capture == null) return false;
        ClassLoader loader = capture.services.loader();
        Class<?> tile = loader.loadClass("net.minecraft.tileentity.TileEntity");
        if (!tile.isInstance(source)) return false;
        Object container = provider(loader, id).container(player, source);
        if (container != null) capture.opened = new Open(new Descriptor("mfcl:provider/" + id, 0,
                tile.getField("field_145851_c").getInt(source), tile.getField("field_145848_d").getInt(source),
                tile.getField("field_145849_e").getInt(source), false), container, player);
        return true;
    }
    private static final ThreadLocal<DropSink> DROPS = new ThreadLocal<>();
    private static final ThreadLocal<List<Object>> PENDING_DROPS = new ThreadLocal<>();
    /**
     * Returns an unmodifiable copy of the current list, or an empty list outside withDrops.
     */
    static List<Object> pendingDrops() {
        List<Object> drops = PENDING_DROPS.get();
        return drops == null ? List.of() : List.copyOf(drops);
    }
    /**
     * Installs the sink and a fresh pending list for the duration of the action and restores the
     * previous ones afterwards, so a nested call collects only its own drops and the outer call
     * resumes with its earlier list.
     */
    public static <T> T withDrops(DropSink sink, Callable<T> action) throws Exception {
        DropSink previous = DROPS.get();
        List<Object> pending = PENDING_DROPS.get();
        DROPS.set(sink);
        PENDING_DROPS.set(new ArrayList<>());
        try { return action.call(); }
        finally { if (previous == null) DROPS.remove(); else DROPS.set(previous);
            if (pending == null) PENDING_DROPS.remove(); else PENDING_DROPS.set(pending); }
    }
    /**
     * Outside withDrops this returns false and records nothing; inside, the entity is added to the
     * pending list before the sink runs, so it stays listed even if the sink throws.
     */
    public static boolean drop(Object entity) throws Exception {
        DropSink sink = DROPS.get();
        if (sink == null) return false;
        PENDING_DROPS.get().add(entity);
        sink.accept(entity);
        return true;
    }
    /**
     * item marks an activation started from a held item; opened keeps the last GUI recorded, so a
     * later open during the same activation replaces an earlier one.
     */
    public static final class Capture implements AutoCloseable {
        final LegacyServices services; final boolean item; Open opened;
        private Capture(LegacyServices services, boolean item) { this.services = services; this.item = item; }
        public Open opened() { return opened; }
        /**
         * Clears the thread's slot so the next capture can start; closing through
         * try-with-resources keeps an exception in legacy code from leaving the thread stuck on
         * "Nested device activation".
         */
        @Override public void close() { CURRENT.remove(); }
    }
    private LegacyDeviceContainers() {}
    public static Capture capture(LegacyServices services) { return capture(services, false); }
    public static Capture captureItem(LegacyServices services) { return capture(services, true); }
    private static Capture capture(LegacyServices services, boolean item) {
        if (CURRENT.get() != null) throw new IllegalStateException("Nested device activation");
        Capture capture = new Capture(services, item);
        CURRENT.set(capture);
        return capture;
    }
    private static Object registry(ClassLoader loader) throws Exception {
        return loader.loadClass("cpw.mods.fml.common.network.NetworkRegistry").getField("INSTANCE").get(null);
    }
    /**
     * On the client world the registry builds a local screen, which is shown here only when it is
     * not a container screen, and nothing is recorded; on the server the remote container is
     * recorded under the owning mod's id. For an item capture, itemSlot is read from an integer
     * field of the player's inventory, for example 3, while a plain capture stores -1.
     */
    public static boolean openGui(Object player, Object mod, int id, Object world, int x, int y, int z) throws Exception {
        Capture capture = CURRENT.get();
        if (capture == null) return false;
        ClassLoader loader = capture.services.loader();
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
            if (screen != null && !loader.loadClass("net.minecraft.client.gui.inventory.GuiContainer").isInstance(screen)) {
                LegacyGuiGraphics.showScreen(screen);
            }
            return true;
        }
        Object container = registry(loader).getClass().getMethod("getRemoteGuiContainer", ownerType,
                loader.loadClass("net.minecraft.entity.player.EntityPlayerMP"), int.class,
                loader.loadClass("net.minecraft.world.World"), int.class, int.class, int.class)
                .invoke(registry(loader), owner, player, id, world, x, y, z);
        Object inventory = loader.loadClass("net.minecraft.entity.player.EntityPlayer").getField("field_71071_by").get(player);
        int itemSlot = capture.item ? inventory.getClass().getField("field_70461_c").getInt(inventory) : -1;
        if (container != null) capture.opened = new Open(new Descriptor((String) ownerType.getMethod("getModId")
                .invoke(owner), id, x, y, z, false, capture.item, itemSlot), container, player);
        return true;
    }
    /**
     * Builds a chest-style container over the player's inventory and the given one, and requires
     * the inventory to be a tile so its position can be stored; the descriptor gets an empty mod
     * and inventory set to true.
     */
    public static boolean openInventory(Object player, Object inventory) throws Exception {
        Capture capture = CURRENT.get();
        if (capture == null) return false;
        ClassLoader loader = capture.services.loader();
        Class<?> inv = loader.loadClass("net.minecraft.inventory.IInventory");
        Object playerInventory = loader.loadClass("net.minecraft.entity.player.EntityPlayer")
                .getField("field_71071_by").get(player);
        Object container = loader.loadClass("net.minecraft.inventory.ContainerChest")
                .getConstructor(inv, inv).newInstance(playerInventory, inventory);
        Class<?> tile = loader.loadClass("net.minecraft.tileentity.TileEntity");
        if (!tile.isInstance(inventory)) throw new UnsupportedOperationException("Inventory GUI needs a positioned original tile");
        capture.opened = new Open(new Descriptor("", 0, tile.getField("field_145851_c").getInt(inventory),
                tile.getField("field_145848_d").getInt(inventory),
                tile.getField("field_145849_e").getInt(inventory), true), container, player);
        return true;
    }
    /**
     * Checks the provider prefix first, then the inventory flag, and otherwise resolves the mod id
     * through the loader's indexed mod list and asks the registry for a local GUI; for example
     * "mfcl:provider/abc" looks up provider "abc" and passes it the tile at the stored position.
     */
    public static Object clientGui(LegacyServices services, Descriptor descriptor, Object player, Object world) throws Exception {
        ClassLoader loader = services.loader();
        if (descriptor.mod().startsWith("mfcl:provider/")) {
            Object source = loader.loadClass("net.minecraft.world.World")
                    .getMethod("func_147438_o", int.class, int.class, int.class)
                    .invoke(world, descriptor.x(), descriptor.y(), descriptor.z());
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
        Object owner = ((Map<?, ?>) fml.getClass().getMethod("getIndexedModList").invoke(fml)).get(descriptor.mod());
        return registry(loader).getClass().getMethod("getLocalGuiContainer",
                loader.loadClass("cpw.mods.fml.common.ModContainer"),
                loader.loadClass("net.minecraft.entity.player.EntityPlayer"), int.class,
                loader.loadClass("net.minecraft.world.World"), int.class, int.class, int.class)
                .invoke(registry(loader), owner, player, descriptor.id(), world,
                descriptor.x(), descriptor.y(), descriptor.z());
    }
    /**
     * Returns the list object held in the container's slot field itself, so changes to it act on
     * the container.
     */
    public static List<?> slots(Object container) throws Exception {
        return (List<?>) container.getClass().getField("field_75151_b").get(container);
    }
    /**
     * The loader comes from the player's class; the window id and the player's open-container
     * field are set before the player is added as a listener of the container.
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
