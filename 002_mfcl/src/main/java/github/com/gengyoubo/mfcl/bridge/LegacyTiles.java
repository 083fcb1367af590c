/*
 * Creates, positions, saves and reloads legacy block tile entities, and builds player entities
 * that legacy block code can take as a placer or actor, all by reflection against classes loaded
 * from one legacy class loader. Most public calls run their work through
 * services.items().inLegacy, except attach and metadata, which change tile fields directly. create
 * finds a block by name, asks it for a tile and hands the tile to attach. save, load and
 * snapshotInstance move tile state through compressed NBT bytes. actor assembles a player without
 * running its constructor, and fakePlayer caches one such player per world and profile id.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.WeakHashMap;

/** Legacy tile-entity creation, attachment, NBT and fake players. */
public final class LegacyTiles {
    private final LegacyServices services;
    /**
     * Every game class below comes from this loader, so the isInstance checks in attach reject
     * tiles and worlds built by a different runtime.
     */
    private final ClassLoader loader;
    private final Class<?> blockType;
    private final Class<?> tileType;
    private final Class<?> worldType;
    private final Class<?> nbtType;
    private final Object registry;

    public LegacyTiles(LegacyServices services) throws Exception {
        this.services = services;
        this.loader = services.loader();
        // Registering before the class lookups lets the static fakePlayer find this runtime from a
        // world's class loader; the map holds it only weakly.
        RUNTIMES.put(loader, new WeakReference<>(this));
        // A fake player holds its world, so a world's players are dropped when that world unloads.
        services.worlds().lifecycle(new LegacyWorlds.Lifecycle() {
            @Override public void unloaded(Object world) { fakePlayers.remove(world); }
        });
        this.blockType = loader.loadClass("net.minecraft.block.Block");
        this.tileType = loader.loadClass("net.minecraft.tileentity.TileEntity");
        this.worldType = loader.loadClass("net.minecraft.world.World");
        this.nbtType = loader.loadClass("net.minecraft.nbt.NBTTagCompound");
        // The block registry comes from a static field on the block class; block() queries it by
        // name.
        this.registry = blockType.getField("field_149771_c").get(null);
    }

    /**
     * Looks the name up and then asks the registry for the key of the value it returned; when that
     * key does not equal the name, the call throws, so only a name that round-trips is ever
     * treated as a block.
     */
    private Object block(String name) throws Exception {
        Object value = registry.getClass().getMethod("func_82594_a", String.class).invoke(registry, name);
        Object key = registry.getClass().getMethod("func_148750_c", Object.class).invoke(registry, value);
        if (!name.equals(key)) throw new IllegalArgumentException("Unknown old block " + name);
        return value;
    }

    /**
     * Returns null when the block reports no tile for this metadata or its factory yields null;
     * otherwise the new tile is positioned by attach before it is returned.
     */
    public Object create(String blockName, int metadata, Object world, int x, int y, int z)
            throws Exception {
        return services.items().inLegacy(() -> {
            Object block = block(blockName);
            if (!(boolean) blockType.getMethod("hasTileEntity", int.class).invoke(block, metadata)) return null;
            Object tile = blockType.getMethod("createTileEntity", worldType, int.class)
                    .invoke(block, world, metadata);
            if (tile == null) return null;
            attach(tile, blockName, metadata, world, x, y, z);
            return tile;
        });
    }

    /**
     * Both objects must be instances of this runtime's tile and world classes, or an
     * IllegalArgumentException is thrown before anything changes.
     */
    public void attach(Object tile, String blockName, int metadata, Object world, int x, int y, int z)
            throws Exception {
        if (!tileType.isInstance(tile) || !worldType.isInstance(world))
            throw new IllegalArgumentException("Tile/world belongs to another runtime");
        // The comparison runs before the fields are overwritten, since it needs the old world and
        // coordinates; for example a tile at (1,2,3) attached at (1,2,4) in the same world counts
        // as invalid, as does any tile whose func_145837_r returns true.
        boolean invalid = tileType.getMethod("func_145831_w").invoke(tile) != world
                || tileType.getField("field_145851_c").getInt(tile) != x
                || tileType.getField("field_145848_d").getInt(tile) != y
                || tileType.getField("field_145849_e").getInt(tile) != z
                || (Boolean) tileType.getMethod("func_145837_r").invoke(tile);
        tileType.getMethod("func_145834_a", worldType).invoke(tile, world);
        tileType.getField("field_145851_c").setInt(tile, x);
        tileType.getField("field_145848_d").setInt(tile, y);
        tileType.getField("field_145849_e").setInt(tile, z);
        tileType.getField("field_145847_g").setInt(tile, metadata);
        // block() can still throw here, after world, coordinates and metadata are already written
        // to the tile.
        tileType.getField("field_145854_h").set(tile, block(blockName));
        // func_145829_t is called only for a tile whose world or position changed or that was
        // already flagged, so reattaching in place skips it.
        if (invalid) tileType.getMethod("func_145829_t").invoke(tile);
    }

    /**
     * Returns null for a missing box or for the shared INFINITE_EXTENT_AABB, matched by identity;
     * otherwise six doubles in the order the fields are read.
     */
    public double[] renderBounds(Object tile) throws Exception {
        return services.items().inLegacy(() -> {
            Object box = tileType.getMethod("getRenderBoundingBox").invoke(tile);
            if (box == null || box == tileType.getField("INFINITE_EXTENT_AABB").get(null)) return null;
            Class<?> type = box.getClass();
            return new double[] {
                    type.getField("field_72340_a").getDouble(box), type.getField("field_72338_b").getDouble(box),
                    type.getField("field_72339_c").getDouble(box), type.getField("field_72336_d").getDouble(box),
                    type.getField("field_72337_e").getDouble(box), type.getField("field_72334_f").getDouble(box)
            };
        });
    }

    /**
     * The tile writes itself into a fresh compound, which CompressedStreamTools turns into bytes;
     * load and snapshotInstance read this format back.
     */
    public byte[] save(Object tile) throws Exception {
        return services.items().inLegacy(() -> {
            Object nbt = nbtType.getConstructor().newInstance();
            tileType.getMethod("func_145841_b", nbtType).invoke(tile, nbt);
            return (byte[]) loader.loadClass("net.minecraft.nbt.CompressedStreamTools")
                    .getMethod("func_74798_a", nbtType).invoke(null, nbt);
        });
    }

    public void load(Object tile, byte[] data) throws Exception {
        services.items().inLegacy(() -> {
            Class<?> sizeType = loader.loadClass("net.minecraft.nbt.NBTSizeTracker");
            // The size tracker is built with 8L * 1024L * 1024L, which is 8,388,608.
            Object nbt = loader.loadClass("net.minecraft.nbt.CompressedStreamTools")
                    .getMethod("func_152457_a", byte[].class, sizeType)
                    .invoke(null, data, sizeType.getConstructor(long.class).newInstance(8L * 1024L * 1024L));
            tileType.getMethod("func_145839_a", nbtType).invoke(tile, nbt);
            return null;
        });
    }

    /**
     * Decodes the bytes only to read their "id" and choose a matching tile class; the data is
     * never read into the returned instance.
     */
    public Object snapshotInstance(Object current, byte[] data) throws Exception {
        return services.items().inLegacy(() -> {
            Class<?> sizeType = loader.loadClass("net.minecraft.nbt.NBTSizeTracker");
            Object nbt = loader.loadClass("net.minecraft.nbt.CompressedStreamTools")
                    .getMethod("func_152457_a", byte[].class, sizeType)
                    .invoke(null, data, sizeType.getConstructor(long.class).newInstance(8L * 1024L * 1024L));
            String id = (String) nbtType.getMethod("func_74779_i", String.class).invoke(nbt, "id");
            // The private static map on the tile class, keyed by saved id, gives the class to use;
            // an id it lacks throws.
            Field map = tileType.getDeclaredField("field_145855_i");
            map.setAccessible(true);
            Class<?> type = (Class<?>) ((Map<?, ?>) map.get(null)).get(id);
            if (type == null) throw new IllegalArgumentException("Unknown saved legacy tile " + id);
            // The current tile is reused only when its class is exactly the saved one, not a
            // subclass; otherwise a new instance comes from the public no-argument constructor.
            return current != null && current.getClass() == type ? current : type.getConstructor().newInstance();
        });
    }

    public void invalidate(Object tile) throws Exception {
        services.items().inLegacy(() -> {
            tileType.getMethod("func_145843_s").invoke(tile);
            return null;
        });
    }

    /**
     * Writes the same metadata field attach sets, without going through inLegacy.
     */
    public void metadata(Object tile, int metadata) throws Exception {
        tileType.getField("field_145847_g").setInt(tile, metadata);
    }

    public void placed(String blockName, Object world, int x, int y, int z, Placer placer, LegacyClientData.Stack stack)
            throws Exception {
        services.items().inLegacy(() -> {
            // A null placer gives a null actor, which is passed on to the block as is.
            Object actor = actor(world, placer, stack);
            blockType.getMethod("func_149689_a", worldType, int.class, int.class, int.class,
                    loader.loadClass("net.minecraft.entity.EntityLivingBase"),
                    loader.loadClass("net.minecraft.item.ItemStack"))
                    .invoke(block(blockName), world, x, y, z, actor, services.items().materialize(stack));
            return null;
        });
    }

    /**
     * Finds the owning runtime through the world class's class loader; if none was registered or
     * it has been collected, the call throws IllegalStateException.
     */
    public static Object fakePlayer(Object world, Object profile) throws Exception {
        WeakReference<LegacyTiles> runtime = RUNTIMES.get(world.getClass().getClassLoader());
        LegacyTiles owner = runtime == null ? null : runtime.get();
        if (owner == null) {
            throw new IllegalStateException("No legacy runtime owns this world");
        }
        UUID id = (UUID) profile.getClass().getMethod("getId").invoke(profile);
        String name = (String) profile.getClass().getMethod("getName").invoke(profile);
        // Each world gets its own synchronized map from profile id to actor; locking that map
        // below means concurrent calls for one id build a single actor.
        Map<UUID, Object> worldPlayers = owner.fakePlayers.computeIfAbsent(
                world, ignored -> Collections.synchronizedMap(new HashMap<>()));
        synchronized (worldPlayers) {
            Object actor = worldPlayers.get(id);
            if (actor == null) {
                // The fake player stands at the origin with zero yaw and pitch, is neither
                // creative nor sneaking and holds nothing; on a client world actor builds the
                // client player type instead of FakePlayer.
                actor = owner.actor(
                        world, new Placer(id, name, 0.0, 0.0, 0.0, 0.0F, 0.0F), null,
                        "net.minecraftforge.common.util.FakePlayer");
                worldPlayers.put(id, actor);
            }
            return actor;
        }
    }

    public Object actor(Object world, Placer placer, LegacyClientData.Stack stack)
            throws Exception {
        // Server worlds get an EntityPlayerMP; fakePlayer passes FakePlayer instead.
        return actor(world, placer, stack, "net.minecraft.entity.player.EntityPlayerMP");
    }

    private Object actor(
            Object world, Placer placer, LegacyClientData.Stack stack, String serverType)
            throws Exception {
        // allocateInstance creates the player without running any constructor, so every field the
        // game reads has to be filled in by hand below.
        if (placer == null) return null;
        boolean client = worldType.getField("field_72995_K").getBoolean(world);
        Class<?> type = loader.loadClass(
                client ? "net.minecraft.client.entity.EntityClientPlayerMP" : serverType);
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Object actor = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
        // Client players only get a movement input whose field_78899_d holds the placer's sneaking
        // flag.
        if (client) {
            Object input = loader.loadClass("net.minecraft.util.MovementInput")
                    .getConstructor().newInstance();
            input.getClass().getField("field_78899_d").setBoolean(input, placer.sneaking());
            type.getField("field_71158_b").set(actor, input);
        } else {
            // The interaction manager is built for this world and pointed back at the actor before
            // the actor stores it.
            Class<?> itemManager = loader.loadClass("net.minecraft.server.management.ItemInWorldManager");
            Object interaction = itemManager.getConstructor(worldType).newInstance(world);
            itemManager.getField("field_73090_b").set(interaction, actor);
            Field interactionField = type.getField("field_71134_c");
            interactionField.setAccessible(true);
            interactionField.set(actor, interaction);
            // Provide a per-player statistics tracker instead of leaving the
            // protected MP field null.
            Field statistics = loader.loadClass("net.minecraft.entity.player.EntityPlayerMP")
                    .getDeclaredField("field_147103_bO");
            statistics.setAccessible(true);
            // Statistics are kept per placer in mfcl/player-stats/<uuid>.json under the game
            // directory.
            statistics.set(actor, LegacyPlayerStatistics.create(loader,
                    services.gameDirectory().resolve("mfcl/player-stats/" + placer.id() + ".json").toFile()));
            Class<?> netHandlerType = loader.loadClass("net.minecraft.network.NetHandlerPlayServer");
            // The network handler is also allocated without a constructor; only its player field
            // is set.
            Object netHandler = unsafe.getClass().getMethod("allocateInstance", Class.class)
                    .invoke(unsafe, netHandlerType);
            netHandlerType.getField("field_147369_b").set(netHandler, actor);
            type.getField("field_71135_a").set(actor, netHandler);
        }
        Class<?> player = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
        Class<?> entity = loader.loadClass("net.minecraft.entity.Entity");
        Field uuid = entity.getDeclaredField("field_96093_i");
        uuid.setAccessible(true);
        uuid.set(actor, placer.id());
        Field random = entity.getDeclaredField("field_70146_Z");
        random.setAccessible(true);
        random.set(actor, new Random());
        entity.getField("capturedDrops").set(actor, new ArrayList<>());
        // Client and server differ here: client gets eyeHeight 0.12 with field_70129_M at 1.62,
        // server gets 1.62 with 0.0.
        player.getField("eyeHeight").setFloat(actor, client ? 0.12F : 1.62F);
        entity.getField("field_70129_M").setFloat(actor, client ? 1.62F : 0.0F);
        Field profile = player.getDeclaredField("field_146106_i");
        profile.setAccessible(true);
        profile.set(actor, loader.loadClass("com.mojang.authlib.GameProfile")
                .getConstructor(UUID.class, String.class).newInstance(placer.id(), placer.name()));
        Object inventory = loader.loadClass("net.minecraft.entity.player.InventoryPlayer")
                .getConstructor(player).newInstance(actor);
        player.getField("field_71071_by").set(actor, inventory);
        LegacyPlayerArmor.apply(services, actor, placer.id(), client);
        if (stack != null) inventory.getClass().getMethod("func_70299_a", int.class,
                loader.loadClass("net.minecraft.item.ItemStack"))
                .invoke(inventory, 0, services.items().materialize(stack));
        Object capabilities = loader.loadClass("net.minecraft.entity.player.PlayerCapabilities")
                .getConstructor().newInstance();
        capabilities.getClass().getField("field_75098_d").setBoolean(capabilities, placer.creative());
        player.getField("field_71075_bZ").set(actor, capabilities);
        Object watcher = loader.loadClass("net.minecraft.entity.DataWatcher")
                .getConstructor(entity).newInstance(actor);
        Field watcherField = entity.getDeclaredField("field_70180_af");
        watcherField.setAccessible(true);
        watcherField.set(actor, watcher);
        watcher.getClass().getMethod("func_75682_a", int.class, Object.class)
                .invoke(watcher, 0, (byte) (placer.sneaking() ? 2 : 0));
        watcher.getClass().getMethod("func_75682_a", int.class, Object.class).invoke(watcher, 6, 20.0F);
        entity.getField("field_70170_p").set(actor, world);
        LegacyPlayerAttributes.initialize(actor);
        LegacyPlayerFood.initialize(actor);
        LegacyPlayerFlight.refresh(actor);
        // The dimension value is copied from the world's provider onto the actor.
        entity.getField("field_71093_bK").setInt(actor, loader.loadClass("net.minecraft.world.WorldProvider")
                .getField("field_76574_g").getInt(worldType.getField("field_73011_w").get(world)));
        entity.getField("field_70165_t").setDouble(actor, placer.x());
        // On a client world y is lifted by 1.62, so a placer at y=64 stands at 65.62; on a server
        // it stays 64.
        entity.getField("field_70163_u").setDouble(actor, placer.y() + (client ? 1.62D : 0.0D));
        entity.getField("field_70161_v").setDouble(actor, placer.z());
        entity.getField("field_70177_z").setFloat(actor, placer.yaw());
        entity.getField("field_70125_A").setFloat(actor, placer.pitch());
        // The box is 0.6 wide and 1.8 tall around the placer and starts at the unlifted y; for
        // x=10 it spans 9.7 to 10.3, matching the width and height set just after.
        Object box = loader.loadClass("net.minecraft.util.AxisAlignedBB")
                .getMethod("func_72330_a", double.class, double.class, double.class, double.class, double.class, double.class)
                .invoke(null, placer.x() - .3D, placer.y(), placer.z() - .3D,
                        placer.x() + .3D, placer.y() + 1.8D, placer.z() + .3D);
        Field bounds = entity.getDeclaredField("field_70121_D");
        bounds.setAccessible(true);
        bounds.set(actor, box);
        entity.getField("field_70130_N").setFloat(actor, 0.6F);
        entity.getField("field_70131_O").setFloat(actor, 1.8F);
        Field effects = loader.loadClass("net.minecraft.entity.EntityLivingBase")
                .getDeclaredField("field_70713_bf");
        effects.setAccessible(true);
        effects.set(actor, new HashMap<>());
        LegacyEntityAccess.forgeConstruct(loader, actor, world);
        // One ContainerPlayer object fills both container fields.
        Object container = loader.loadClass("net.minecraft.inventory.ContainerPlayer")
                .getConstructor(loader.loadClass("net.minecraft.entity.player.InventoryPlayer"),
                        boolean.class, player).newInstance(inventory, false, actor);
        player.getField("field_71069_bz").set(actor, container);
        player.getField("field_71070_bA").set(actor, container);
        // Every actor except a FakePlayer goes through LegacyEntityHooks.mirrored.
        if (!type.getName().equals("net.minecraftforge.common.util.FakePlayer")) LegacyEntityHooks.mirrored(actor);
        return actor;
    }

    /**
     * A tile that is not an IInventory yields an empty list; empty slots are skipped, so slots A,
     * null, B come back as two snapshots whose positions no longer equal slot numbers.
     */
    public List<LegacyClientData.Stack> inventory(Object tile) throws Exception {
        return services.items().inLegacy(() -> {
            Class<?> type = loader.loadClass("net.minecraft.inventory.IInventory");
            if (!type.isInstance(tile)) return List.of();
            ArrayList<LegacyClientData.Stack> result = new ArrayList<>();
            int size = (int) type.getMethod("func_70302_i_").invoke(tile);
            for (int slot = 0; slot < size; slot++) {
                Object item = type.getMethod("func_70301_a", int.class).invoke(tile, slot);
                if (item != null) result.add(services.items().snapshot(item));
            }
            // The result is an unmodifiable copy.
            return List.copyOf(result);
        });
    }
    /**
     * Maps each legacy class loader to its runtime, with weak keys and weakly held values, so
     * registering here keeps neither alive.
     */
    private static final Map<ClassLoader, WeakReference<LegacyTiles>> RUNTIMES =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Worlds are weak keys, and the lifecycle listener added in the constructor also removes a
     * world's players when it unloads.
     */
    private final Map<Object, Map<UUID, Object>> fakePlayers =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The shorter constructor fills in creative and sneaking as false.
     */
    public record Placer(UUID id, String name, double x, double y, double z,
                         float yaw, float pitch, boolean creative, boolean sneaking) {
        public Placer(UUID id, String name, double x, double y, double z, float yaw, float pitch) {
            this(id, name, x, y, z, yaw, pitch, false, false);
        }
    }
}
