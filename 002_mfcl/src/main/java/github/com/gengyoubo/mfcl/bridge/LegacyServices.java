/*
 * Builds one instance of each legacy-runtime helper around a shared class loader and game
 * directory, and hands them out through accessors. The three-argument constructor first prepares
 * LegacyClientData (language file context, icon metadata, registry catalog), then creates helpers
 * in dependency order: biomes before worlds, worlds before dimensions, and the remaining helpers
 * receive this object itself. It also keeps a synchronized registry of legacy item keys grouped
 * under host item tags, fed by tagItem, and resolves entity UUIDs by reflection.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Host-side service locator for the legacy runtime. */
public final class LegacyServices {
    private final Path gameDirectory;
    private final ClassLoader loader;
    private final LegacyClientData items;
    private final LegacyWorlds worlds;
    private final LegacyBiomes biomes;
    private final LegacyScreens screens;
    private final LegacyContainers containers;
    private final LegacyTiles tiles;
    private final LegacyPlayerData playerData;
    private final LegacyBlockLogic logic;
    private final LegacyInventoryAccess inventories;
    private final LegacyEnergyAccess energy;
    private final LegacyFluidAccess fluids;
    private final LegacyPlayerInventory playerInventory;
    private final LegacyEnchantments enchantments;
    /**
     * These three helpers are built in field initializers, before either constructor body runs,
     * and take no arguments.
     */
    private final LegacyPlayerState playerState = new LegacyPlayerState();
    private final LegacyDynamicItems dynamicItems = new LegacyDynamicItems();
    private final LegacyHeldScanners scanners = new LegacyHeldScanners();
    private final LegacyDimensions dimensions;
    private final LegacyEntityHosting entityHosting;
    /**
     * The callback adds each key it is given to the "minecraft:arrows" host tag through tagItem on
     * this instance.
     */
    private final LegacyCrossbowAmmo crossbowAmmo =
            new LegacyCrossbowAmmo(key -> tagItem("minecraft:arrows", key));

    public LegacyServices(Path gameDirectory, ClassLoader loader) throws Exception {
        // The convenience form builds its own LegacyClientData from the same loader.
        this(gameDirectory, loader, new LegacyClientData(loader));
    }

    public LegacyServices(Path gameDirectory, ClassLoader loader,
                          LegacyClientData items) throws Exception {
        this.gameDirectory = gameDirectory;
        this.loader = loader;
        this.items = items;
        // items is set up with its language file, icon metadata and registry catalog before any
        // helper in the constructor is created.
        this.items.initializeContext(gameDirectory, List.of("assets/minecraft/lang/en_US.lang"));
        this.items.refreshIconMetadata();
        this.items.loadRegistryCatalog();
        // biomes is built first because worlds takes it, and worlds must exist before dimensions,
        // which takes it.
        this.biomes = new LegacyBiomes(loader);
        this.worlds = new LegacyWorlds(items, biomes);
        this.screens = new LegacyScreens(loader);
        this.dimensions = new LegacyDimensions(loader, worlds);
        // Each of these receives this before the constructor finishes, so during its construction
        // fields assigned on later lines are still null; gameDirectory, loader, items, biomes,
        // worlds, screens and dimensions are already set.
        this.containers = new LegacyContainers(this);
        this.tiles = new LegacyTiles(this);
        this.playerData = new LegacyPlayerData(this);
        this.logic = new LegacyBlockLogic(this);
        this.inventories = new LegacyInventoryAccess(this);
        this.energy = new LegacyEnergyAccess(this);
        this.fluids = new LegacyFluidAccess(this);
        this.playerInventory = new LegacyPlayerInventory(this);
        this.enchantments = new LegacyEnchantments(this);
        this.entityHosting = new LegacyEntityHosting(this);
    }

    public Path gameDirectory() { return gameDirectory; }
    public ClassLoader loader() { return loader; }
    public LegacyClientData items() { return items; }
    public LegacyWorlds worlds() { return worlds; }
    public LegacyBiomes biomes() { return biomes; }
    public LegacyDimensions dimensions() { return dimensions; }
    public LegacyScreens screens() { return screens; }
    public LegacyContainers containers() { return containers; }
    public LegacyTiles tiles() { return tiles; }
    public LegacyPlayerData playerData() { return playerData; }
    public LegacyBlockLogic logic() { return logic; }
    public LegacyInventoryAccess inventories() { return inventories; }
    public LegacyEnergyAccess energy() { return energy; }
    public LegacyFluidAccess fluids() { return fluids; }
    public LegacyPlayerInventory playerInventory() { return playerInventory; }
    public LegacyEnchantments enchantments() { return enchantments; }
    public LegacyPlayerState playerState() { return playerState; }
    public LegacyDynamicItems dynamicItems() { return dynamicItems; }
    public LegacyHeldScanners scanners() { return scanners; }
    public LegacyEntityHosting entityHosting() { return entityHosting; }
    public LegacyCrossbowAmmo crossbowAmmo() { return crossbowAmmo; }

    /**
     * Insertion-ordered map from host tag to legacy keys; all access goes through the synchronized
     * methods on this instance.
     */
    private final Map<String, Set<String>> hostItemTags = new LinkedHashMap<>();

    /** Unions compatible legacy item keys into a real host-item tag. */
    public synchronized void tagItem(String hostTag, String legacyKey) {
        // The first key for a tag creates its set, and adding a duplicate key to the same tag has
        // no effect.
        hostItemTags.computeIfAbsent(hostTag, ignored -> new LinkedHashSet<>()).add(legacyKey);
    }

    public synchronized Map<String, Set<String>> hostItemTags() {
        // A snapshot copy with unmodifiable sets and map, so later tagItem calls do not show up in
        // a map already returned.
        Map<String, Set<String>> copy = new LinkedHashMap<>();
        hostItemTags.forEach((tag, keys) ->
                copy.put(tag, Collections.unmodifiableSet(new LinkedHashSet<>(keys))));
        return Collections.unmodifiableMap(copy);
    }

    /** Returns the UUID of a legacy entity, or null for any other object. */
    public UUID entityId(Object legacyEntity) {
        try {
            Class<?> entity = loader.loadClass("net.minecraft.entity.Entity");
            // Objects that are not legacy entities, null included, yield null; func_110124_au is
            // invoked to get the UUID.
            return entity.isInstance(legacyEntity)
                    ? (UUID) entity.getMethod("func_110124_au").invoke(legacyEntity)
                    : null;
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked, so callers need no checked-exception
            // handling.
            throw new IllegalStateException(e);
        }
    }
}
