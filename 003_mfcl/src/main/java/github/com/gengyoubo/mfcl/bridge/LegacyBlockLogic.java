/*
 * Drives legacy block, tile entity and chat code that is loaded by the services' class loader,
 * calling each legacy method by reflection. Most public calls run inside
 * services.items().inLegacy, look up the block object for a string key in the static registry read
 * at construction, and invoke one method with a world and coordinates. Two thread-local sinks,
 * managed by the nestable ChatCapture and AddressedChatCapture, collect chat text produced during
 * a call. Tile ticking combines canUpdate with registered TickPolicy instances. The
 * collision-override check is cached per key.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs legacy block implementations through their lifecycle methods via reflection. */
public final class LegacyBlockLogic {
    /**
     * Plain chat sink for the current thread; null means no capture is active, so chat(Object)
     * returns false and nothing is recorded.
     */
    private static final ThreadLocal<List<String>> MESSAGES = new ThreadLocal<>();

    public static final class ChatCapture implements AutoCloseable {
        /**
         * The outer sink is read when the fields initialise, before the constructor replaces it,
         * so nested captures restore the enclosing list on close; closing them out of order would
         * restore the wrong list.
         */
        private final List<String> previous = MESSAGES.get(), messages = new ArrayList<>();

        public ChatCapture() {
            MESSAGES.set(messages);
        }

        public List<String> messages() {
            // Returns a copy, so chat recorded after this call does not change the returned list.
            return List.copyOf(messages);
        }

        @Override
        public void close() {
            // The outermost capture removes the thread-local entry instead of storing null.
            if (previous == null) MESSAGES.remove();
            else MESSAGES.set(previous);
        }
    }

    /** Complete native interaction state produced by one right-click activation. */
    public record Activation(boolean handled, List<LegacyClientData.Stack> inventory,
                             List<String> messages, LegacyDeviceContainers.Open device) {
    }

    /** Chat component addressed to a specific recipient. */
    public record AddressedChat(Object recipient, String text) {
    }

    /**
     * Addressed sink, separate from MESSAGES; when it is active it takes priority over the plain
     * sink in chat(recipient, component).
     */
    private static final ThreadLocal<List<AddressedChat>> ADDRESSED = new ThreadLocal<>();

    /** Captures addressed chat lines on the current thread until closed. */
    public static final class AddressedChatCapture implements AutoCloseable {
        /**
         * As in ChatCapture, the enclosing list is saved so that nested captures unwind correctly.
         */
        private final List<AddressedChat> previous = ADDRESSED.get(), lines = new ArrayList<>();

        public AddressedChatCapture() {
            ADDRESSED.set(lines);
        }

        public List<AddressedChat> lines() {
            return List.copyOf(lines);
        }

        @Override
        public void close() {
            if (previous == null) ADDRESSED.remove();
            else ADDRESSED.set(previous);
        }
    }

    /** Records an addressed chat component, falling back to plain capture when none is active. */
    public static boolean chat(Object recipient, Object component) throws Exception {
        var lines = ADDRESSED.get();
        // Without an addressed capture the recipient is dropped and the plain sink is tried, so
        // this returns false only when neither capture is active.
        if (lines == null) return chat(component);
        // The interface is loaded from the component's own class loader, so the reflected method
        // belongs to the same class the component was built from.
        Class<?> type = component.getClass().getClassLoader()
            .loadClass("net.minecraft.util.IChatComponent");
        lines.add(new AddressedChat(recipient, (String) type.getMethod("func_150260_c")
            .invoke(component)));
        return true;
    }

    /** Records a native legacy chat component when a capture is active. */
    public static boolean chat(Object component) throws Exception {
        var lines = MESSAGES.get();
        // False tells the caller that the text was not captured.
        if (lines == null) return false;
        Class<?> type = component.getClass().getClassLoader()
            .loadClass("net.minecraft.util.IChatComponent");
        lines.add((String) type.getMethod("func_150260_c").invoke(component));
        return true;
    }

    /** Decides whether a tile entity should tick even when canUpdate says no. */
    @FunctionalInterface
    public interface TickPolicy {
        boolean scheduled(Object tile) throws Exception;
    }

    /**
     * Copy-on-write: registration copies the array, and iteration in scheduled needs no lock and
     * sees a fixed snapshot.
     */
    private final List<TickPolicy> tickPolicies = new CopyOnWriteArrayList<>();

    /** Adds a tick policy; lookup is lock-free. */
    public void tickPolicy(TickPolicy policy) {
        tickPolicies.add(Objects.requireNonNull(policy));
    }

    /** Ticks when canUpdate allows it or any registered policy requests it. */
    private boolean scheduled(Object tile) throws Exception {
        // canUpdate is asked first; policies are consulted only when it returns false, in
        // registration order, stopping at the first true.
        if ((Boolean) tileType.getMethod("canUpdate").invoke(tile)) return true;
        for (TickPolicy policy : tickPolicies) if (policy.scheduled(tile)) return true;
        return false;
    }

    private final LegacyServices services;
    private final Class<?> blockType;
    private final Class<?> worldType;
    private final Class<?> tileType;
    private final Object registry;

    /**
     * Resolves the block, world and tile entity classes once and reads the static registry field;
     * construction throws if the loader lacks any of them.
     */
    public LegacyBlockLogic(LegacyServices services) throws Exception {
        this.services = services;
        ClassLoader loader = services.loader();
        blockType = loader.loadClass("net.minecraft.block.Block");
        worldType = loader.loadClass("net.minecraft.world.World");
        tileType = loader.loadClass("net.minecraft.tileentity.TileEntity");
        registry = blockType.getField("field_149771_c").get(null);
    }

    private Object block(String key) throws Exception {
        // The registry is queried on every call; block objects are not cached here.
        return registry.getClass().getMethod("func_82594_a", String.class).invoke(registry, key);
    }

    /** Runs the tile entity's update when it is valid and scheduled, committing entity motion. */
    public boolean tick(Object tile) throws Exception {
        return services.items().inLegacy(() -> {
            // Returns false without running the update when the tile is null, when func_145837_r
            // returns true, or when it is not scheduled.
            if (tile == null || (Boolean) tileType.getMethod("func_145837_r").invoke(tile)
                || !scheduled(tile))
                return false;
            Object world = tileType.getMethod("func_145831_w").invoke(tile);
            // Entity queries are opened before the update and cleared in finally even if it
            // throws; motion is committed only when the update returns normally.
            LegacyWorlds.beginEntityQueries(world);
            try {
                tileType.getMethod("func_145845_h").invoke(tile);
                LegacyWorlds.commitEntityMotion(world);
                return true;
            } finally {
                LegacyWorlds.clearEntityQueries(world);
            }
        });
    }

    /** Result of a block's entity collision callback. */
    public record Collision(boolean removed, LegacyClientData.Stack stack) {
    }

    /**
     * Per-key cache; two threads may compute the same key at once, and both store the same value.
     */
    private final Map<String, Boolean> collides = new ConcurrentHashMap<>();

    /** Caches whether the block overrides the entity collision callback. */
    public boolean collides(String key) throws Exception {
        Boolean known = collides.get(key);
        if (known != null) return known;
        // getMethod returns the most-derived public declaration, so a block subclass that
        // overrides the callback reports its own class, which differs from blockType and gives
        // true; an inherited Block version gives false.
        boolean value = (Boolean) services.items().inLegacy(() -> block(key).getClass()
            .getMethod("func_149670_a", worldType, int.class, int.class, int.class,
                services.loader().loadClass("net.minecraft.entity.Entity"))
            .getDeclaringClass() != blockType);
        collides.put(key, value);
        return value;
    }

    /** Mirrors the entity, runs the collision callback and applies any changed motion. */
    public Collision collide(String key, Object world, int x, int y, int z,
                             HostWorldAccess.Entity snapshot) throws Exception {
        return services.items().inLegacy(() -> {
            ClassLoader loader = services.loader();
            Class<?> entityType = loader.loadClass("net.minecraft.entity.Entity");
            // The host entity snapshot is mirrored into a legacy entity that the callback can read
            // and modify.
            Object entity = LegacyEntityAccess.mirror(services.items(), world, snapshot, null);
            blockType.getMethod("func_149670_a", worldType, int.class, int.class, int.class, entityType)
                .invoke(block(key), world, x, y, z, entity);
            HostWorldAccess.Motion motion = LegacyEntityAccess.motion(loader, entity, snapshot.id());
            // Motion goes back to the host only when one of the five values changed; for example,
            // a block that resets fallDistance from 3 to 0 triggers applyMotion even if velocity
            // is unchanged.
            if (motion.x() != snapshot.motionX() || motion.y() != snapshot.motionY()
                || motion.z() != snapshot.motionZ()
                || motion.fallDistance() != snapshot.fallDistance()
                || motion.love() != snapshot.love())
                LegacyWorlds.hostOrNull(world).applyMotion(motion);
            // The removed flag is read before the item checks, so it also applies to entities that
            // are not items.
            boolean removed = entityType.getField("field_70128_L").getBoolean(entity);
            if (!loader.loadClass("net.minecraft.entity.item.EntityItem").isInstance(entity))
                return new Collision(removed, null);
            Object stack = entity.getClass().getMethod("func_92059_d").invoke(entity);
            // An item entity also counts as removed when its stack is null or its field_77994_a
            // count is at most zero; a block that consumes a whole stack therefore yields
            // removed=true with a null stack.
            removed |= stack == null || loader.loadClass("net.minecraft.item.ItemStack")
                .getField("field_77994_a").getInt(stack) <= 0;
            return new Collision(removed, removed ? null : services.items().snapshot(stack));
        });
    }

    /** Runs the client display tick with a random seeded from the given value. */
    public void displayTick(String key, Object world, int x, int y, int z, long randomBits)
        throws Exception {
        services.items().inLegacy(() -> {
            blockType.getMethod("func_149734_b", worldType, int.class, int.class, int.class, Random.class)
                .invoke(block(key), world, x, y, z, new Random(randomBits));
            return null;
        });
    }

    /** Executes the source world/client contract for one Block#func_149696_a call. */
    public boolean event(String key, Object world, int x, int y, int z, int event,
                         int data) throws Exception {
        // The boolean is unboxed inside the lambda, boxed again by inLegacy and cast back here.
        return (Boolean) services.items().inLegacy(() -> ((Boolean) blockType
            .getMethod("func_149696_a", worldType, int.class, int.class, int.class, int.class, int.class)
            .invoke(block(key), world, x, y, z, event, data)).booleanValue());
    }

    /** Matches Block#canProvidePower. */
    public boolean providesPower(String key) throws Exception {
        return (Boolean) services.items()
            .inLegacy(() -> ((Boolean) blockType.getMethod("func_149744_f").invoke(block(key))).booleanValue());
    }

    /** Matches Block#hasComparatorInputOverride. */
    public boolean hasComparator(String key) throws Exception {
        return (Boolean) services.items()
            .inLegacy(() -> ((Boolean) blockType.getMethod("func_149740_M").invoke(block(key))).booleanValue());
    }

    /** Reads the block's comparator input override. */
    public int comparator(String key, Object world, int x, int y, int z) throws Exception {
        // The final int argument passed is always 0.
        return (Integer) services.items().inLegacy(() -> ((Integer) blockType
            .getMethod("func_149736_g", worldType, int.class, int.class, int.class, int.class)
            .invoke(block(key), world, x, y, z, 0)).intValue());
    }

    /** Calls the weak or direct power callback over a scene built from the given view. */
    public int signal(String key, LegacyBlockRendering.View neighborhood, int side, boolean direct)
        throws Exception {
        return (Integer) services.items().inLegacy(() -> {
            // The scene is built from the view and closed after the call; the block is queried at
            // the scene origin 0,0,0, and direct selects func_149748_c over func_149709_b.
            try (LegacyBlockScene scene = new LegacyBlockScene(services, neighborhood)) {
                return (Integer) blockType.getMethod(direct ? "func_149748_c" : "func_149709_b",
                        services.loader().loadClass("net.minecraft.world.IBlockAccess"),
                        int.class, int.class, int.class, int.class)
                    .invoke(block(key), scene.world(), 0, 0, 0, side);
            }
        });
    }

    /** Bridges onBlockActivated/GUI-open through one ordinary legacy EntityPlayer. */
    public Activation activate(String key, Object world, int x, int y, int z,
                               LegacyTiles.Placer actor, List<LegacyClientData.Stack> hotbar,
                               int slot, int face, float hitX, float hitY, float hitZ)
        throws Exception {
        return services.items().inLegacy(() -> {
            // Player state for the world stays entered until the result, including the hotbar
            // read-back, has been built.
            try (AutoCloseable ignored = services.playerState().enter(world)) {
                ClassLoader loader = services.loader();
                Class<?> playerType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
                Class<?> inventoryType = loader.loadClass("net.minecraft.entity.player.InventoryPlayer");
                Class<?> stackType = loader.loadClass("net.minecraft.item.ItemStack");
                Object player = services.tiles().actor(world, actor, null);
                Object inventory = playerType.getField("field_71071_by").get(player);
                // Hotbar entries fill slots 0 to size-1 in order; a null entry clears its slot,
                // and the selected slot is then set to slot.
                for (int i = 0; i < hotbar.size(); i++)
                    inventoryType.getMethod("func_70299_a", int.class, stackType).invoke(inventory,
                        i, hotbar.get(i) == null ? null : services.items().materialize(hotbar.get(i)));
                inventoryType.getField("field_70461_c").setInt(inventory, slot);
                // One new ContainerPlayer is assigned to both container fields, so the block sees
                // the same container through either field.
                Object container = loader.loadClass("net.minecraft.inventory.ContainerPlayer")
                    .getConstructor(inventoryType, boolean.class, playerType)
                    .newInstance(inventory, false, player);
                playerType.getField("field_71069_bz").set(player, container);
                playerType.getField("field_71070_bA").set(player, container);
                ArrayList<String> messages = new ArrayList<>();
                // Chat from the activation goes to this list; any outer capture is restored in
                // finally whether or not the call succeeds.
                List<String> previous = MESSAGES.get();
                MESSAGES.set(messages);
                boolean handled;
                LegacyDeviceContainers.Open device;
                // The device-container capture records any container opened during the activation
                // call and is closed before the message sink is restored.
                try (LegacyDeviceContainers.Capture capture = LegacyDeviceContainers.capture(services)) {
                    handled = (Boolean) blockType
                    .getMethod("func_149727_a", worldType, int.class, int.class, int.class,
                        playerType, int.class, float.class, float.class, float.class)
                    .invoke(block(key), world, x, y, z, player, face, hitX, hitY, hitZ);
                    device = capture.opened();
                } finally {
                    if (previous == null) MESSAGES.remove();
                    else MESSAGES.set(previous);
                }
                ArrayList<LegacyClientData.Stack> result = new ArrayList<>();
                // Reads back the same number of slots; a null stack or one whose count is at most
                // zero is reported as null, as in collide.
                for (int i = 0; i < hotbar.size(); i++) {
                    Object value = inventoryType.getMethod("func_70301_a", int.class)
                        .invoke(inventory, i);
                    result.add(value == null || stackType.getField("field_77994_a").getInt(value) <= 0
                        ? null : services.items().snapshot(value));
                }
                // The message list is copied so the Activation does not share the working list.
                return new Activation(handled, result, List.copyOf(messages), device);
            }
        });
    }

    /** Fires a scheduled block update using the world's own random. */
    public void scheduled(String key, Object world, int x, int y, int z) throws Exception {
        services.items().inLegacy(() -> {
            blockType.getMethod("func_149674_a", worldType, int.class, int.class, int.class, Random.class)
                .invoke(block(key), world, x, y, z, worldType.getField("field_73012_v").get(world));
            return null;
        });
    }
}
