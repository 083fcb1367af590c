/*
 * Bridges host code to blocks, tile entities and player-like actors that live inside a separate
 * legacy class loader, reaching every legacy type by reflection. The constructor registers the
 * instance for its loader in a weakly held static map, hooks world unload to drop cached fake
 * players, and resolves the legacy block, tile, world and NBT classes and the block registry once.
 * Most public operations run their reflective work inside services.items().inLegacy. Tiles are
 * created from a block id, bound to a world position by attach, and round-tripped as byte arrays
 * through save, load and snapshotInstance. actor builds a player without running its constructor,
 * filling the fields it needs one by one, and fakePlayer caches such actors per world and id.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Creates, attaches, saves, loads, and places tile entities and block classes loaded by the legacy
 * runtime, all through reflection.
 */
public final class LegacyTiles {
    private final LegacyServices services;
    private final ClassLoader loader;
    private final Class<?> blockType;
    private final Class<?> tileType;
    private final Class<?> worldType;
    private final Class<?> nbtType;
    /**
     * Static block registry read from field_149771_c of the legacy Block class; block() uses it
     * both for the lookup and for the reverse id check.
     */
    private final Object registry;

    /**
     * Identity, position and facing used to build an actor, plus the creative and sneaking flags.
     */
    public record Placer(UUID id, String name, double x, double y, double z, float yaw, float pitch,
                         boolean creative, boolean sneaking) {
        /**
         * Shorter form that sets creative and sneaking to false.
         */
        public Placer(UUID id, String name, double x, double y, double z, float yaw, float pitch) {
            this(id, name, x, y, z, yaw, pitch, false, false);
        }
    }

    /**
     * Lets the static fakePlayer find the LegacyTiles that owns a world through the world class's
     * loader. Keys are weak and values are weak references, so an entry alone keeps neither the
     * loader nor the instance alive.
     */
    private static final Map<ClassLoader, java.lang.ref.WeakReference<LegacyTiles>> RUNTIMES =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Cached fake players per world. A player holds its world, so a world's players are dropped
     * when that world unloads.
     */
    private final Map<Object, Map<UUID, Object>> fakePlayers =
        Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Every class below comes from services.loader(), so the Class objects held here match objects
     * of that runtime only.
     */
    public LegacyTiles(LegacyServices services) throws Exception {
        this.services = services;
        this.loader = services.loader();
        RUNTIMES.put(loader, new java.lang.ref.WeakReference<>(this));
        // On world unload that world's cached fake players are removed at once, in addition to the
        // weak-key cleanup.
        services.worlds().lifecycle(new LegacyWorlds.Lifecycle() {
            @Override public void unloaded(Object world) { fakePlayers.remove(world); }
        });
        this.blockType = loader.loadClass("net.minecraft.block.Block");
        this.tileType = loader.loadClass("net.minecraft.tileentity.TileEntity");
        this.worldType = loader.loadClass("net.minecraft.world.World");
        this.nbtType = loader.loadClass("net.minecraft.nbt.NBTTagCompound");
        this.registry = blockType.getField("field_149771_c").get(null);
    }

    /**
     * Looks the id up, then asks the registry for the id of the returned block and requires it to
     * equal the input, so any result whose reverse id differs is rejected as unknown.
     */
    private Object block(String id) throws Exception {
        Object block = registry.getClass().getMethod("func_82594_a", String.class).invoke(registry, id);
        if (!id.equals(registry.getClass().getMethod("func_148750_c", Object.class).invoke(registry, block))) {
            throw new IllegalArgumentException("Unknown old block " + id);
        }
        return block;
    }

    /**
     * Returns null when the block reports no tile for this meta or createTileEntity returns null;
     * otherwise the new tile is bound to the world and position through attach. Unknown ids throw
     * from block().
     */
    public Object create(String id, int meta, Object world, int x, int y, int z) throws Exception {
        return services.items().inLegacy(() -> {
            Object block = block(id);
            if (!(Boolean) blockType.getMethod("hasTileEntity", int.class).invoke(block, meta)) {
                return null;
            }
            Object tile = blockType.getMethod("createTileEntity", worldType, int.class)
                    .invoke(block, world, meta);
            if (tile == null) {
                return null;
            }
            attach(tile, id, meta, world, x, y, z);
            return tile;
        });
    }

    public void attach(Object tile, String id, int meta, Object world, int x, int y, int z)
            throws Exception {
        // Tiles and worlds are checked with isInstance against this loader's classes, since
        // objects from another loader would fail the reflective calls below.
        if (!tileType.isInstance(tile) || !worldType.isInstance(world)) {
            throw new IllegalArgumentException("Tile/world belongs to another runtime");
        }
        // Computed before the fields are overwritten; comparing afterwards would always match.
        // Example: a tile at (0,64,0) attached at (0,65,0) yields true, as does any tile for which
        // func_145837_r returns true.
        boolean invalidated = tileType.getMethod("func_145831_w").invoke(tile) != world
            || tileType.getField("field_145851_c").getInt(tile) != x
            || tileType.getField("field_145848_d").getInt(tile) != y
            || tileType.getField("field_145849_e").getInt(tile) != z
            || (Boolean) tileType.getMethod("func_145837_r").invoke(tile);
        tileType.getMethod("func_145834_a", worldType).invoke(tile, world);
        tileType.getField("field_145851_c").setInt(tile, x);
        tileType.getField("field_145848_d").setInt(tile, y);
        tileType.getField("field_145849_e").setInt(tile, z);
        // Meta and the block are written on every call, even when world and position are
        // unchanged.
        tileType.getField("field_145847_g").setInt(tile, meta);
        tileType.getField("field_145854_h").set(tile, block(id));
        // func_145829_t runs only when invalidated is true, so re-attaching a tile to its current
        // world and position skips it when func_145837_r is false.
        if (invalidated) {
            tileType.getMethod("func_145829_t").invoke(tile);
        }
    }

    /**
     * Returns the box's six coordinates, or null when there is no box or the box is the shared
     * INFINITE_EXTENT_AABB instance, compared by identity.
     */
    public double[] renderBounds(Object tile) throws Exception {
        return services.items().inLegacy(() -> {
            Object box = tileType.getMethod("getRenderBoundingBox").invoke(tile);
            if (box == null || box == tileType.getField("INFINITE_EXTENT_AABB").get(null)) {
                return null;
            }
            Class<?> aabb = box.getClass();
            double[] values = new double[6];
            int i = 0;
            // Array order follows this field list; fields are read through box.getClass(), so
            // callers index the result by this order.
            for (String field : new String[] {
                    "field_72340_a", "field_72338_b", "field_72339_c",
                    "field_72336_d", "field_72337_e", "field_72334_f"}) {
                values[i++] = aabb.getField(field).getDouble(box);
            }
            return values;
        });
    }

    /**
     * Writes the tile into a fresh compound through func_145841_b and returns the bytes from
     * CompressedStreamTools.func_74798_a; load and snapshotInstance parse this same format.
     */
    public byte[] save(Object tile) throws Exception {
        return services.items().inLegacy(() -> {
            Object nbt = nbtType.getConstructor().newInstance();
            tileType.getMethod("func_145841_b", nbtType).invoke(tile, nbt);
            return (byte[]) loader.loadClass("net.minecraft.nbt.CompressedStreamTools")
                    .getMethod("func_74798_a", nbtType).invoke(null, nbt);
        });
    }

    /**
     * Restores the tile from save bytes, keeping the coordinates stored in the data.
     */
    public void load(Object tile, byte[] data) throws Exception {
        load(tile, data, null);
    }

    /**
     * Like load, but the tile reads the given position instead of the saved one.
     */
    public void loadInScene(Object tile, byte[] data, int x, int y, int z) throws Exception {
        load(tile, data, new int[] {x, y, z});
    }

    /**
     * Parses the bytes with an NBTSizeTracker given a fixed limit, then hands the compound to
     * func_145839_a. scenePos is either null or three ints in x, y, z order.
     */
    private void load(Object tile, byte[] data, int[] scenePos) throws Exception {
        services.items().inLegacy(() -> {
            Class<?> trackerType = loader.loadClass("net.minecraft.nbt.NBTSizeTracker");
            Object nbt = loader.loadClass("net.minecraft.nbt.CompressedStreamTools")
                .getMethod("func_152457_a", byte[].class, trackerType)
                .invoke(null, data, trackerType.getConstructor(long.class).newInstance(8388608L));
            // Example: data saved at (10,64,-3) and loaded with loadInScene(tile, data, 0, 1, 0)
            // makes the tile read x=0, y=1, z=0.
            if (scenePos != null) {
                // Replace the saved coordinates with the scene position before the tile reads them.
                Method setInt = nbtType.getMethod("func_74768_a", String.class, int.class);
                setInt.invoke(nbt, "x", scenePos[0]);
                setInt.invoke(nbt, "y", scenePos[1]);
                setInt.invoke(nbt, "z", scenePos[2]);
            }
            tileType.getMethod("func_145839_a", nbtType).invoke(tile, nbt);
            // inLegacy takes a value-returning callback, so work with no result returns null.
            return null;
        });
    }

    // Returns a legacy tile instance whose id matches saved NBT. An existing instance is reused only when its exact class matches; an unknown id throws.
    public Object snapshotInstance(Object current, byte[] data) throws Exception {
        return services.items().inLegacy(() -> {
            // Parses the data the same way as load.
            Class<?> trackerType = loader.loadClass("net.minecraft.nbt.NBTSizeTracker");
            Object nbt = loader.loadClass("net.minecraft.nbt.CompressedStreamTools")
                .getMethod("func_152457_a", byte[].class, trackerType)
                .invoke(null, data, trackerType.getConstructor(long.class).newInstance(8388608L));
            String id = (String) nbtType.getMethod("func_74779_i", String.class).invoke(nbt, "id");
            // field_145855_i is read as a static map from the saved id string to a tile class; an
            // id absent from it yields null and the call throws.
            java.lang.reflect.Field map = tileType.getDeclaredField("field_145855_i");
            map.setAccessible(true);
            Class<?> exact = (Class<?>) ((Map<?, ?>) map.get(null)).get(id);
            if (exact == null) {
                throw new IllegalArgumentException("Unknown saved legacy tile " + id);
            }
            // A new instance needs a public no-argument constructor on the mapped class. The
            // returned instance has not read the data; load or loadInScene does that.
            return current != null && current.getClass() == exact
                ? current : exact.getConstructor().newInstance();
        });
    }

    public void invalidate(Object tile) throws Exception {
        services.items().inLegacy(() -> {
            tileType.getMethod("func_145843_s").invoke(tile);
            return null;
        });
    }

    /**
     * Writes the same field that attach sets from meta, but outside inLegacy and without a type
     * check.
     */
    public void metadata(Object tile, int value) throws Exception {
        tileType.getField("field_145847_g").setInt(tile, value);
    }

    // Runs the block's placement callback with an actor built from the placer and the held stack.
    public void placed(String id, Object world, int x, int y, int z, Placer placer, LegacyClientData.Stack stack)
            throws Exception {
        services.items().inLegacy(() -> {
            // A null placer gives a null actor, which is passed to the callback as is.
            Object actor = actor(world, placer, stack);
            Class<?> entityType = loader.loadClass("net.minecraft.entity.EntityLivingBase");
            Class<?> itemStackType = loader.loadClass("net.minecraft.item.ItemStack");
            // materialize is called here a second time, apart from the call actor makes for
            // inventory slot 0.
            blockType.getMethod("func_149689_a", worldType, int.class, int.class,
                    int.class, entityType, itemStackType)
                    .invoke(block(id), world, x, y, z, actor, services.items().materialize(stack));
            return null;
        });
    }

    /**
     * Returns a fake player cached per world and profile id. A profile without an id gets one derived
     * from its name.
     */
    public static Object fakePlayer(Object world, Object profile) throws Exception {
        // Throws when no LegacyTiles is registered for the world class's loader or the registered
        // instance has been collected.
        java.lang.ref.WeakReference<LegacyTiles> runtime = RUNTIMES.get(world.getClass().getClassLoader());
        LegacyTiles tiles = runtime == null ? null : runtime.get();
        if (tiles == null) {
            throw new IllegalStateException("No legacy runtime owns this world");
        }
        UUID id = (UUID) profile.getClass().getMethod("getId").invoke(profile);
        String name = (String) profile.getClass().getMethod("getName").invoke(profile);
        // Example: a profile with a null id and name "Bot" gets the name-based UUID of
        // "MFCL:FakePlayer:Bot", the same on every call, so repeated calls reuse the cached actor.
        if (id == null) {
            id = UUID.nameUUIDFromBytes(("MFCL:FakePlayer:" + name)
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // computeIfAbsent on a synchronized map runs under its lock, so each world gets exactly
        // one inner map.
        Map<UUID, Object> byId = tiles.fakePlayers.computeIfAbsent(world,
                ignored -> Collections.synchronizedMap(new HashMap<>()));
        // Check and insert run under the map's lock, so one actor is built per world and id.
        synchronized (byId) {
            Object actor = byId.get(id);
            if (actor == null) {
                // Fake players start at the origin with zero facing, no stack, not creative and
                // not sneaking; the FakePlayer class is used only when the world is not
                // client-side.
                actor = tiles.actor(world, new Placer(id, name, 0, 0, 0, 0, 0),
                        null, "net.minecraftforge.common.util.FakePlayer");
                byId.put(id, actor);
            }
            return actor;
        }
    }

    /**
     * Builds a fresh actor on every call, never cached, with EntityPlayerMP as the server-side
     * class.
     */
    public Object actor(Object world, Placer placer, LegacyClientData.Stack stack) throws Exception {
        return actor(world, placer, stack, "net.minecraft.entity.player.EntityPlayerMP");
    }

    /**
     * Returns null for a null placer. The actor is allocated with Unsafe.allocateInstance, so no
     * player constructor runs and every field the legacy code later reads has to be assigned in
     * this method.
     */
    private Object actor(Object world, Placer placer, LegacyClientData.Stack stack,
                         String serverClass) throws Exception {
        if (placer == null) {
            return null;
        }
        // This flag picks the branch: true uses the client player class with a movement input,
        // false uses serverClass with an item-in-world manager, statistics and a connection.
        boolean client = worldType.getField("field_72995_K").getBoolean(world);
        Class<?> actorType = loader.loadClass(client
            ? "net.minecraft.client.entity.EntityClientPlayerMP" : serverClass);
        Class<?> unsafeType = Class.forName("sun.misc.Unsafe");
        java.lang.reflect.Field unsafeField = unsafeType.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Object actor = unsafeType.getMethod("allocateInstance", Class.class).invoke(unsafe, actorType);
        if (client) {
            Object input = loader.loadClass("net.minecraft.util.MovementInput")
                    .getConstructor().newInstance();
            // The placer's sneaking flag is copied into field_78899_d of the movement input.
            input.getClass().getField("field_78899_d").setBoolean(input, placer.sneaking());
            actorType.getField("field_71158_b").set(actor, input);
        } else {
            Class<?> managerType = loader.loadClass("net.minecraft.server.management.ItemInWorldManager");
            Object manager = managerType.getConstructor(worldType).newInstance(world);
            // Manager and actor reference each other, the manager through field_73090_b and the
            // actor through field_71134_c.
            managerType.getField("field_73090_b").set(manager, actor);
            java.lang.reflect.Field manager0 = actorType.getField("field_71134_c");
            manager0.setAccessible(true);
            manager0.set(actor, manager);
            // For placer id u the file is mfcl/player-stats/u.json under the game directory, so
            // actors built with the same id share one statistics file.
            java.lang.reflect.Field statistics =
                    loader.loadClass("net.minecraft.entity.player.EntityPlayerMP")
                            .getDeclaredField("field_147103_bO");
            statistics.setAccessible(true);
            // Statistics are kept in a per-player file under the game directory.
            statistics.set(actor, LegacyPlayerStatistics.create(loader,
                services.gameDirectory().resolve(
                    "mfcl/player-stats/" + placer.id() + ".json").toFile(),
                actor));
            // The net handler is allocated without running its constructor; only its player field is set.
            Class<?> connectionType = loader.loadClass("net.minecraft.network.NetHandlerPlayServer");
            Object connection = unsafeType.getMethod("allocateInstance", Class.class)
                    .invoke(unsafe, connectionType);
            connectionType.getField("field_147369_b").set(connection, actor);
            actorType.getField("field_71135_a").set(actor, connection);
        }
        // The actor was allocated without a constructor, so the fields it needs are assigned directly.
        Class<?> entityType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
        Class<?> baseEntityType = loader.loadClass("net.minecraft.entity.Entity");
        // The placer id stored here is the same id used for the statistics file, eye height and
        // armor lookups.
        java.lang.reflect.Field id = baseEntityType.getDeclaredField("field_96093_i");
        id.setAccessible(true);
        id.set(actor, placer.id());
        java.lang.reflect.Field rng = baseEntityType.getDeclaredField("field_70146_Z");
        rng.setAccessible(true);
        rng.set(actor, new java.util.Random());
        java.lang.reflect.Field activeDrops = baseEntityType.getField("capturedDrops");
        activeDrops.set(actor, new java.util.ArrayList<>());
        // Looked up by id and client flag. On the client the eyeHeight field gets a fixed value
        // instead, and this value is added to the y position further down.
        float eyeHeight = LegacyPlayerBody.eyeHeight(placer.id(), client);
        entityType.getField("eyeHeight").setFloat(actor, client ? 0.12f : eyeHeight);
        entityType.getField("field_70129_M").setFloat(actor, client ? 1.62f : 0.0f);
        java.lang.reflect.Field gameProfile = entityType.getDeclaredField("field_146106_i");
        gameProfile.setAccessible(true);
        // The profile carries the placer's id and name, so a fake player's profile id equals the
        // key it is cached under, including a name-derived id.
        gameProfile.set(actor, loader.loadClass("com.mojang.authlib.GameProfile")
            .getConstructor(UUID.class, String.class).newInstance(placer.id(), placer.name()));
        Class<?> inventoryType = loader.loadClass("net.minecraft.entity.player.InventoryPlayer");
        Object inventory = inventoryType.getConstructor(entityType).newInstance(actor);
        entityType.getField("field_71071_by").set(actor, inventory);
        LegacyPlayerArmor.apply(services, actor, placer.id(), client);
        // A given stack goes into inventory slot 0; without one the inventory stays as
        // constructed.
        if (stack != null) {
            inventory.getClass().getMethod("func_70299_a", int.class,
                loader.loadClass("net.minecraft.item.ItemStack"))
                .invoke(inventory, 0, services.items().materialize(stack));
        }
        Object capabilities = loader.loadClass("net.minecraft.entity.player.PlayerCapabilities")
                .getConstructor().newInstance();
        // The creative flag is set both on the capabilities object and through
        // LegacyEntityAccess.playerGameMode.
        capabilities.getClass().getField("field_75098_d").setBoolean(capabilities, placer.creative());
        entityType.getField("field_71075_bZ").set(actor, capabilities);
        LegacyEntityAccess.playerGameMode(loader, actor, placer.creative());

        Class<?> dataType = loader.loadClass("net.minecraft.entity.DataWatcher");
        Object data = dataType.getConstructor(baseEntityType).newInstance(actor);
        java.lang.reflect.Field dataField = baseEntityType.getDeclaredField("field_70180_af");
        dataField.setAccessible(true);
        dataField.set(actor, data);
        // Data watcher entries are registered with fixed indexes and boxed types; only the first
        // value depends on the placer, 2 when sneaking and 0 otherwise.
        dataType.getMethod("func_75682_a", int.class, Object.class).invoke(data, 0, (byte) (placer.sneaking() ? 2 : 0));
        dataType.getMethod("func_75682_a", int.class, Object.class).invoke(data, 1, (short) 300);
        dataType.getMethod("func_75682_a", int.class, Object.class).invoke(data, 6, 20.0f);
        dataType.getMethod("func_75682_a", int.class, Object.class).invoke(data, 7, 0);
        dataType.getMethod("func_75682_a", int.class, Object.class).invoke(data, 8, (byte) 0);
        dataType.getMethod("func_75682_a", int.class, Object.class).invoke(data, 9, (byte) 0);
        dataType.getMethod("func_75682_a", int.class, Object.class).invoke(data, 16, (byte) 0);
        dataType.getMethod("func_75682_a", int.class, Object.class).invoke(data, 17, 0f);
        dataType.getMethod("func_75682_a", int.class, Object.class).invoke(data, 18, 0);
        // The world is assigned after the data watcher and before the attribute, food and flight
        // helpers run.
        baseEntityType.getField("field_70170_p").set(actor, world);
        LegacyPlayerAttributes.initialize(actor);
        LegacyPlayerFood.initialize(actor);
        LegacyPlayerFlight.refresh(actor);
        // The actor's dimension is taken from the world's provider.
        int dimension = loader.loadClass("net.minecraft.world.WorldProvider").getField("field_76574_g")
                .getInt(worldType.getField("field_73011_w").get(world));
        entityType.getField("field_71093_bK").setInt(actor, dimension);
        entityType.getField("field_70165_t").setDouble(actor, placer.x());
        // Example: if eyeHeight returned 1.62 and the placer's y is 64, a client actor stores y
        // 65.62 while a server actor stores 64.
        entityType.getField("field_70163_u").setDouble(actor, placer.y() + (client ? eyeHeight : 0f));
        entityType.getField("field_70161_v").setDouble(actor, placer.z());
        entityType.getField("field_70177_z").setFloat(actor, placer.yaw());
        entityType.getField("field_70125_A").setFloat(actor, placer.pitch());
        // The box is 0.6 wide and 1.8 tall, centered on x and z and starting at the placer's y
        // without the eye offset. Example: a placer at (10,64,5) gives (9.7,64,4.7) to
        // (10.3,65.8,5.3).
        Object box = loader.loadClass("net.minecraft.util.AxisAlignedBB")
                .getMethod("func_72330_a", double.class, double.class, double.class,
                        double.class, double.class, double.class)
                .invoke(null, placer.x() - .3, placer.y(), placer.z() - .3,
                        placer.x() + .3, placer.y() + 1.8, placer.z() + .3);
        java.lang.reflect.Field boundingBox = baseEntityType.getDeclaredField("field_70121_D");
        boundingBox.setAccessible(true);
        boundingBox.set(actor, box);
        baseEntityType.getField("field_70130_N").setFloat(actor, .6f);
        baseEntityType.getField("field_70131_O").setFloat(actor, 1.8f);
        // Start with an empty potion effect map instead of a null field.
        java.lang.reflect.Field activeEffects = loader.loadClass("net.minecraft.entity.EntityLivingBase")
                .getDeclaredField("field_70713_bf");
        activeEffects.setAccessible(true);
        activeEffects.set(actor, new java.util.HashMap<>());
        // Forge construction runs after world, position, box, size and effects are set.
        LegacyEntityAccess.forgeConstruct(loader, actor, world);
        // One ContainerPlayer instance is stored in both container fields.
        Object container = loader.loadClass("net.minecraft.inventory.ContainerPlayer")
                .getConstructor(inventoryType, boolean.class, entityType)
                .newInstance(inventory, false, actor);
        entityType.getField("field_71069_bz").set(actor, container);
        entityType.getField("field_71070_bA").set(actor, container);
        // Every actor except FakePlayer goes to LegacyEntityHooks.mirrored; on a client world
        // fakePlayer's actors go too, since their class is then EntityClientPlayerMP.
        if (!actorType.getName().equals("net.minecraftforge.common.util.FakePlayer")) {
            LegacyEntityHooks.mirrored(actor);
        }
        return actor;
    }

    /**
     * Returns an empty list for objects that are not an IInventory of this runtime; otherwise
     * snapshots slots in index order into an unmodifiable list, so a result position doesn't match
     * a slot index once any slot is empty.
     */
    public List<LegacyClientData.Stack> inventory(Object tileOrEntity) throws Exception {
        return services.items().inLegacy(() -> {
            Class<?> inventoryType = loader.loadClass("net.minecraft.inventory.IInventory");
            if (!inventoryType.isInstance(tileOrEntity)) {
                return List.of();
            }
            ArrayList<LegacyClientData.Stack> result = new ArrayList<>();
            // The slot count is read once; slots 0 to count-1 are then read by index.
            int count = (Integer) inventoryType.getMethod("func_70302_i_").invoke(tileOrEntity);
            // Empty slots are skipped.
            for (int i = 0; i < count; i++) {
                Object stack = inventoryType.getMethod("func_70301_a", int.class)
                        .invoke(tileOrEntity, i);
                if (stack != null) {
                    result.add(services.items().snapshot(stack));
                }
            }
            return List.copyOf(result);
        });
    }
}
