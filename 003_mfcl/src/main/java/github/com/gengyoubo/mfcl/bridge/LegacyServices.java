/*
 * Builds one instance of each compatibility facade, holds them, and hands them out through
 * accessors, so facades can reach one another through this shared context. The constructor first
 * prepares the client data (language context, icon metadata, registry catalog). It then builds
 * biomes, worlds, screens and dimensions, which take the loader or earlier facades directly. Last
 * come the facades that receive this object itself. It also keeps a synchronized registry from
 * host item tags to legacy item keys, and resolves legacy entity UUIDs by reflection through the
 * legacy class loader.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Small registry shared by focused Forge 1.12 compatibility facades.
 *
 * <p>Each facade owns one Forge/Minecraft subsystem and receives references
 * through this context.
 */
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
    /**
     * Field initializers run before the constructor body, so these three exist before any facade
     * constructor runs and may be read from one.
     */
    private final LegacyPlayerState playerState = new LegacyPlayerState();
    private final LegacyDynamicItems dynamicItems = new LegacyDynamicItems();
    private final LegacyHeldScanners scanners = new LegacyHeldScanners();
    private final LegacyDimensions dimensions;
    private final LegacyEntityHosting entityHosting;

    public LegacyServices(Path gameDirectory, ClassLoader loader) throws Exception {
        // Creates a fresh LegacyClientData on the same loader; the other constructor lets the
        // caller supply an existing one, which is initialized the same way.
        this(gameDirectory, loader, new LegacyClientData(loader));
    }

    public LegacyServices(Path gameDirectory, ClassLoader loader,
        LegacyClientData items) throws Exception {
        this.gameDirectory = gameDirectory;
        this.loader = loader;
        this.items = items;
        // Only the en_US lang file is given as the language source list.
        this.items.initializeContext(gameDirectory,
            List.of("assets/minecraft/lang/en_US.lang"));
        this.items.refreshIconMetadata();
        this.items.loadRegistryCatalog();
        biomes = new LegacyBiomes(loader);
        worlds = new LegacyWorlds(items, biomes);
        screens = new LegacyScreens(loader);
        dimensions = new LegacyDimensions(loader, worlds);
        // From here on, facades receive this partly built object. An accessor called inside their
        // constructors returns null for any facade assigned on a later line; for example,
        // entityHosting() is still null while containers is built.
        containers = new LegacyContainers(this);
        tiles = new LegacyTiles(this);
        playerData = new LegacyPlayerData(this);
        logic = new LegacyBlockLogic(this);
        inventories = new LegacyInventoryAccess(this);
        energy = new LegacyEnergyAccess(this);
        fluids = new LegacyFluidAccess(this);
        playerInventory = new LegacyPlayerInventory(this);
        entityHosting = new LegacyEntityHosting(this);
    }

    public Path gameDirectory() {
        return gameDirectory;
    }

    public ClassLoader loader() {
        return loader;
    }

    public LegacyClientData items() {
        return items;
    }

    public LegacyWorlds worlds() {
        return worlds;
    }

    public LegacyBiomes biomes() {
        return biomes;
    }

    public LegacyDimensions dimensions() {
        return dimensions;
    }

    public LegacyScreens screens() {
        return screens;
    }

    public LegacyContainers containers() {
        return containers;
    }

    public LegacyTiles tiles() {
        return tiles;
    }

    public LegacyPlayerData playerData() {
        return playerData;
    }

    public LegacyBlockLogic logic() {
        return logic;
    }

    public LegacyInventoryAccess inventories() {
        return inventories;
    }

    public LegacyEnergyAccess energy() {
        return energy;
    }

    public LegacyFluidAccess fluids() {
        return fluids;
    }

    public LegacyPlayerInventory playerInventory() {
        return playerInventory;
    }

    public LegacyPlayerState playerState() {
        return playerState;
    }

    public LegacyDynamicItems dynamicItems() {
        return dynamicItems;
    }

    public LegacyHeldScanners scanners() {
        return scanners;
    }

    public LegacyEntityHosting entityHosting() {
        return entityHosting;
    }

    /**
     * Insertion-ordered map from tag to a set of keys, so adding the same key twice under one tag
     * keeps one entry. Reads and writes go through the synchronized methods, which lock this
     * object.
     */
    private final Map<String, Set<String>> hostItemTags = new LinkedHashMap<>();

    /** Adds a legacy item key to the given host item tag. */
    public synchronized void tagItem(String hostTag, String legacyKey) {
        hostItemTags.computeIfAbsent(hostTag, ignored -> new LinkedHashSet<>()).add(legacyKey);
    }

    public synchronized Map<String, Set<String>> hostItemTags() {
        // The outer map and each set are copied, so later tagItem calls do not change the result;
        // the copy's iteration order is unspecified.
        Map<String, Set<String>> copy = new LinkedHashMap<>();
        hostItemTags.forEach((tag, keys) -> copy.put(tag, new LinkedHashSet<>(keys)));
        return Map.copyOf(copy);
    }

    /**
     * Returns null when the object is not a legacy Entity, which includes null because
     * isInstance(null) is false. Otherwise it returns the UUID from the reflected no-argument
     * method. Any reflection failure, including a missing Entity class, is rethrown as
     * IllegalStateException.
     */
    public UUID entityId(Object old) {
        try {
            Class<?> type = loader.loadClass("net.minecraft.entity.Entity");
            return type.isInstance(old)
                ? (UUID) type.getMethod("func_110124_au").invoke(old) : null;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }
}
