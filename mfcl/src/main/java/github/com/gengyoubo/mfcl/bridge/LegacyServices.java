/*
 * Builds and hands out the full set of bridge services for one legacy class loader and game
 * directory. The constructor first prepares the item data, then biomes, worlds, screens and
 * dimensions. After that it builds the services that receive this object while it is still only
 * partly built. Fields not yet assigned are still null while a later constructor runs, so the
 * build order decides which services can see one another. The object also keeps a host item-tag
 * table fed by tagItem and resolves legacy entity UUIDs.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The shared host-owned capability graph used by one isolated legacy mod instance. */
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
    private final LegacyPotions potions;
    private final LegacyPlayerState playerState = new LegacyPlayerState();
    private final LegacyDynamicItems dynamicItems = new LegacyDynamicItems();
    private final LegacyHeldScanners scanners = new LegacyHeldScanners();
    private final LegacyDimensions dimensions;
    private final LegacyEntityHosting entityHosting;
    /**
     * The callback given to crossbow ammo adds each key it receives to the minecraft:arrows host
     * tag.
     */
    private final LegacyCrossbowAmmo crossbowAmmo = new LegacyCrossbowAmmo(
            key -> tagItem("minecraft:arrows", key));

    public LegacyServices(Path gameDirectory, ClassLoader loader) throws Exception {
        // Creates item data for this loader alone; the other constructor accepts one shared
        // between instances.
        this(gameDirectory, loader, new LegacyClientData(loader));
    }

    public LegacyServices(Path gameDirectory, ClassLoader loader, LegacyClientData sharedItems) throws Exception {
        this.gameDirectory = gameDirectory;
        this.loader = loader;
        items = sharedItems;
        // Item data is initialized with the vanilla en_US lang path, has its icon metadata
        // refreshed and its registry catalog loaded before any other service is built.
        items.initializeContext(gameDirectory, java.util.List.of("assets/minecraft/lang/en_US.lang"));
        items.refreshIconMetadata();
        items.loadRegistryCatalog();
        biomes = new LegacyBiomes(loader);
        // Worlds take both items and biomes, so biomes is built first; dimensions in turn takes
        // worlds.
        worlds = new LegacyWorlds(items, biomes);
        screens = new LegacyScreens(loader);
        dimensions = new LegacyDimensions(loader, worlds);
        // From here each service receives this object; fields assigned further down are still null
        // while these constructors run.
        containers = new LegacyContainers(this);
        tiles = new LegacyTiles(this);
        playerData = new LegacyPlayerData(this);
        logic = new LegacyBlockLogic(this);
        inventories = new LegacyInventoryAccess(this);
        energy = new LegacyEnergyAccess(this);
        fluids = new LegacyFluidAccess(this);
        playerInventory = new LegacyPlayerInventory(this);
        enchantments = new LegacyEnchantments(this);
        // Building LegacyPotions also registers it in its loader table for its static hooks.
        potions = new LegacyPotions(this);
        entityHosting = new LegacyEntityHosting(this);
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
    public LegacyPotions potions() { return potions; }
    public LegacyPlayerState playerState() { return playerState; }
    public LegacyDynamicItems dynamicItems() { return dynamicItems; }
    public LegacyHeldScanners scanners() { return scanners; }
    public LegacyEntityHosting entityHosting() { return entityHosting; }
    public LegacyCrossbowAmmo crossbowAmmo() { return crossbowAmmo; }

    private final Map<String, Set<String>> hostItemTags = new LinkedHashMap<>();
    /**
     * A repeated item in a tag is ignored by the set, and both tags and items keep first-insertion
     * order.
     */
    public synchronized void tagItem(String tag, String item) {
        hostItemTags.computeIfAbsent(tag, ignored -> new LinkedHashSet<>()).add(item);
    }
    /**
     * The outer map and each inner set are copied, so later tagItem calls do not change the
     * returned view.
     */
    public synchronized Map<String, Set<String>> hostItemTags() {
        Map<String, Set<String>> copy = new LinkedHashMap<>();
        hostItemTags.forEach((tag, set) -> copy.put(tag, new LinkedHashSet<>(set)));
        return Map.copyOf(copy);
    }

    /**
     * Returns null for anything that is not a legacy entity, including null; a reflective failure
     * becomes IllegalStateException.
     */
    public java.util.UUID entityId(Object original) {
        try {
            Class<?> base = loader.loadClass("net.minecraft.entity.Entity");
            return base.isInstance(original) ? (java.util.UUID) base.getMethod("func_110124_au").invoke(original) : null;
        } catch (ReflectiveOperationException exception) { throw new IllegalStateException(exception); }
    }
}
