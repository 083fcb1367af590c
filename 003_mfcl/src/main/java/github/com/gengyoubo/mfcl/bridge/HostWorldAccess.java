package github.com.gengyoubo.mfcl.bridge;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * Host service for world access.
 */
public interface HostWorldAccess {
    /**
     * Legacy block identity and metadata.
     */
    record Block(String legacyKey, int metadata) {}

    /**
     * Native serialized tile data at a position, or null.
     */
    default byte[] nativeTileData(int x, int y, int z) { return null; }

    /**
     * Native serialized entity data, or null.
     */
    default byte[] nativeEntityData(UUID entity) { return null; }

    /**
     * Result of a block ray trace.
     */
    record Hit(int x, int y, int z, int side, double hitX, double hitY,
               double hitZ) {}

    /**
     * Positional sound played by the host.
     */
    record Sound(double x, double y, double z, String id, float volume,
                 float pitch, boolean distanceDelay, UUID excludedPlayer) {}

    /**
     * Projectile spawned by the host.
     */
    record Projectile(double x, double y, double z, double motionX,
                      double motionY, double motionZ, double damage,
                      boolean burning, UUID owner) {}

    /**
     * Player abilities.
     */
    record Abilities(boolean creative, boolean invulnerable) {}

    /**
     * Player food level and saturation.
     */
    record Food(int level, float saturation) {}

    /**
     * Player flight permission and state.
     */
    record Flight(boolean allowed, boolean flying) {}

    /**
     * Attribute modifier.
     */
    record Modifier(UUID id, String name, double amount, int operation,
                    boolean permanent) {}

    /**
     * Attribute with its base value and modifiers.
     */
    record Attribute(String name, double base, List<Modifier> modifiers) {}

    /**
     * Attributes of a player, or null when unavailable.
     */
    default List<Attribute> attributes(UUID entity) { return null; }

    /**
     * Applies the change from the {@code before} attributes to the
     * {@code after} attributes.
     */
    default void attributes(UUID entity, List<Attribute> before,
                            List<Attribute> after) {
        // Reading attributes defaults to null, but applying them throws, so a host must override
        // this to support changes.
        throw new UnsupportedOperationException(
                "Host attributes are not available");
    }

    /**
     * Saved entity data defaults to null, and restoring it throws unless the host overrides
     * restoreEntity.
     */
    default String entityData(UUID entity) { return null; }

    /**
     * Removes an entity.
     */
    default void removeEntity(UUID entity) {
        throw new UnsupportedOperationException(
                "Host entity removal is not available");
    }

    /**
     * Restores an entity from saved data at a position.
     */
    default boolean restoreEntity(String data, double x, double y, double z,
                                  String name) {
        throw new UnsupportedOperationException(
                "Host entity restoration is not available");
    }

    /**
     * Sheep color and shear state.
     */
    record Sheep(int color, boolean sheared) {}

    /**
     * Null means the host reports no sheep state for this entity.
     */
    default Sheep sheep(UUID entity) { return null; }

    /**
     * Sets whether a sheep is sheared.
     */
    default void sheared(UUID entity, boolean sheared) {
        throw new UnsupportedOperationException(
                "Host shearing is not available");
    }

    /**
     * Forces or releases one chunk under a ticket.
     */
    default void forceChunk(UUID owner, int chunkX, int chunkZ,
                            boolean forced) {
        throw new UnsupportedOperationException(
                "Host chunk tickets are not available");
    }

    /**
     * Player flight state, or null.
     */
    default Flight flight(UUID player) { return null; }

    /** Applies a flight state. */
    default void flight(UUID player, Flight flight) {
        // Reading flight defaults to null while setting it throws; the same split holds for food.
        throw new UnsupportedOperationException(
                "Host flight mutation is not available");
    }

    /** Player food state, or null. */
    default Food food(UUID player) { return null; }

    /**
     * Sets a player's food state.
     */
    default void setFood(UUID player, Food food) {
        throw new UnsupportedOperationException(
                "Host player food mutation is not available");
    }

    /** Adds food exhaustion to a player. */
    default void addExhaustion(UUID player, float delta) {
        // Exhaustion is a delta added to the current value, unlike setFood, which replaces the
        // state.
        throw new UnsupportedOperationException(
                "Host player exhaustion is not available");
    }

    /** Key of the current dimension. */
    String dimensionKey();

    /** Legacy numeric dimension id. */
    int legacyDimensionId();

    /** Whether this world is client side. */
    boolean clientSide();

    /**
     * Snapshot of an entity.
     */
    record Entity(
            UUID id,
            String legacyClass,
            String name,
            double x,
            double y,
            double z,
            double motionX,
            double motionY,
            double motionZ,
            float fallDistance,
            float width,
            float height,
            boolean sneaking,
            boolean pushable,
            int entityId,
            LegacyClientData.Stack item,
            int age,
            int love,
            Abilities abilities,
            Float health) {
        /**
         * Leaves health null. Health is a boxed Float, so null can stand for no value.
         */
        public Entity(UUID id, String legacyClass, String name, double x,
                      double y, double z, double motionX, double motionY,
                      double motionZ, float fallDistance, float width,
                      float height, boolean sneaking, boolean pushable,
                      int entityId, LegacyClientData.Stack item, int age, int love,
                      Abilities abilities) {
            this(id, legacyClass, name, x, y, z, motionX, motionY, motionZ,
                    fallDistance, width, height, sneaking, pushable, entityId,
                    item, age, love, abilities, null);
        }

        /**
         * Leaves abilities and health null.
         */
        public Entity(UUID id, String legacyClass, String name, double x,
                      double y, double z, double motionX, double motionY,
                      double motionZ, float fallDistance, float width,
                      float height, boolean sneaking, boolean pushable,
                      int entityId, LegacyClientData.Stack item, int age, int love) {
            this(id, legacyClass, name, x, y, z, motionX, motionY, motionZ,
                    fallDistance, width, height, sneaking, pushable, entityId,
                    item, age, love, null);
        }

        /**
         * Age and love default to 0.
         */
        public Entity(UUID id, String legacyClass, String name, double x,
                      double y, double z, double motionX, double motionY,
                      double motionZ, float fallDistance, float width,
                      float height, boolean sneaking, boolean pushable,
                      int entityId, LegacyClientData.Stack item) {
            this(id, legacyClass, name, x, y, z, motionX, motionY, motionZ,
                    fallDistance, width, height, sneaking, pushable, entityId,
                    item, 0, 0);
        }

        /**
         * entityId defaults to 0 and item to null.
         */
        public Entity(UUID id, String legacyClass, String name, double x,
                      double y, double z, double motionX, double motionY,
                      double motionZ, float fallDistance, float width,
                      float height, boolean sneaking, boolean pushable) {
            this(id, legacyClass, name, x, y, z, motionX, motionY, motionZ,
                    fallDistance, width, height, sneaking, pushable, 0, null);
        }

        /** Copy with its position relative to the given origin. */
        public Entity relativeTo(double x, double y, double z) {
            // Only the position is shifted; motion, size and the other fields are copied as they
            // are. Example: an entity at (10, 64, -3) relative to origin (8, 60, 0) ends at (2, 4,
            // -3).
            return new Entity(id, legacyClass, name, this.x - x, this.y - y,
                    this.z - z, motionX, motionY, motionZ, fallDistance,
                    width, height, sneaking, pushable, entityId, item,
                    age, love, abilities, health);
        }
    }

    /**
     * Motion to apply to an entity.
     */
    record Motion(UUID id, double x, double y, double z, float fallDistance,
                  int love) {}

    /** World difficulty. */
    default int difficulty() { return 2; }

    /** View distance. */
    default int viewDistance() { return 10; }

    /**
     * Like dimensionKey, legacyDimensionId, clientSide, block and setBlock, these have no default
     * and must be implemented.
     */
    long gameTime();
    long dayTime();
    void setDayTime(long time);
    /**
     * Every column reports this same biome unless the host overrides it, and setting a biome
     * throws by default.
     */
    default String biome(int x, int z) { return "minecraft:plains"; }
    default void setBiome(int x, int z, String biome) {
        throw new UnsupportedOperationException("Host biome mutation is not available");
    }
    /**
     * Returns the legacy key and metadata at the position; the masked findBlock overload reads
     * metadata from here.
     */
    Block block(int x, int y, int z);

    /** Sets a block. */
    boolean setBlock(int x, int y, int z, Block block, int flags);

    /** Whether the block can be placed at the position. */
    default boolean canPlaceBlock(Block block, int x, int y, int z) {
        // Every placement is allowed unless the host checks it.
        return true;
    }

    /** Whether the position receives redstone power. */
    default boolean powered(int x, int y, int z) { return false; }

    /** Redstone power on one side of the position. */
    default int power(int x, int y, int z, int side) { return 0; }

    /** Whether the position is loaded. */
    default boolean loaded(int x, int y, int z) { return true; }

    /**
     * Effects default to doing nothing, so a host lacking them fails silently rather than
     * throwing.
     */
    default void playSound(Sound sound) {}

    default void levelEvent(UUID excludedPlayer, int event, int x, int y, int z, int data) {}

    default void explosionEffect(double x, double y, double z) {}

    default void particle(String id, double x, double y, double z,
                          double motionX, double motionY, double motionZ) {}

    /** Sends a packet to one player. */
    default void sendPacket(UUID player, LegacyPackets.Message message) {}

    /** Sends a packet to every player. */
    default void broadcastPacket(LegacyPackets.Message message) {
        // Unlike sendPacket, which silently does nothing by default, broadcasting throws when the
        // host does not override it.
        throw new UnsupportedOperationException("Host packet broadcast is not available");
    }

    /** Spawns a projectile. */
    default void spawnProjectile(Projectile projectile) {}

    /**
     * Adds a legacy entity object to the current world; false when unsupported.
     */
    default boolean spawnLegacyEntity(Object entity) { return false; }

    /**
     * Null when the host holds no legacy object for the id.
     */
    default Object hostedLegacyEntity(UUID entity) { return null; }

    /**
     * Damage to apply to an entity.
     */
    record Damage(
            UUID target,
            String type,
            float amount,
            boolean fire,
            boolean projectile,
            boolean magic,
            boolean explosion,
            boolean bypassArmor,
            UUID direct,
            UUID attacker) {}

    default boolean damage(Damage damage) { return false; }
    default void ignite(UUID victim, int seconds) {}
    default void addEffect(UUID victim, int id, int duration, int amp,
                           boolean ambient) {}
    default void swing(UUID entity) {}

    /** Whether one player may attack another. */
    default boolean canAttackPlayer(UUID player, UUID target) { return false; }

    /** Entities inside the box. */
    default List<Entity> entities(double minX, double minY, double minZ,
                                  double maxX, double maxY, double maxZ) { return List.of(); }

    /**
     * Null by default, so callers must handle a missing snapshot.
     */
    default Entity entity(UUID id) { return null; }

    /** Existing entity object by id, or null. */
    default Object existingEntity(UUID id) { return null; }

    /** Player snapshots. */
    default List<Entity> players() { return List.of(); }

    /** Creates an explosion. */
    default void explode(double x, double y, double z, float size,
                         boolean fire, boolean breakBlocks) {}

    /** Applies motion to an entity. */
    default void applyMotion(Motion motion) {}

    /** Notifies comparators around the position. */
    default void updateComparators(int x, int y, int z) {}

    /** Sends a block event. */
    default void blockEvent(int x, int y, int z, String block, int id, int data) {
        // Block events and scheduled updates throw by default, and the block is passed as a key
        // string.
        throw new UnsupportedOperationException("Host block events are not available");
    }

    /** Schedules a block update. */
    default void schedule(int x, int y, int z, String block, int delay) {
        throw new UnsupportedOperationException("Host block scheduling is not available");
    }

    /** Block ray trace between two points, or null. */
    default Hit rayTrace(double x1, double y1, double z1, double x2,
                         double y2, double z2) { return null; }

    /** Whether the original block ray trace is used. */
    default boolean originalBlockRayTrace() { return false; }

    /** Tile positions in a chunk. */
    default List<int[]> legacyTiles(int chunkX, int chunkZ) { return List.of(); }

    /** Tile entity at a position. */
    default Object tileEntity(int x, int y, int z) {
        // All tile entity lookups and changes below throw by default, unlike legacyTiles, which
        // returns an empty list.
        throw new UnsupportedOperationException("Host TileEntity lookup is not available");
    }

    default void spawnerType(int x, int y, int z, Object logic, String entity) {
        throw new UnsupportedOperationException("Host spawner mutation is not available");
    }

    default void setTileEntity(int x, int y, int z, Object tile) {
        throw new UnsupportedOperationException("Host TileEntity assignment is not available");
    }

    default void removeTileEntity(int x, int y, int z) {
        throw new UnsupportedOperationException("Host TileEntity removal is not available");
    }

    default void markTileDirty(int x, int y, int z, Object tile) {
        throw new UnsupportedOperationException("Host TileEntity dirty tracking is not available");
    }

    /**
     * Fixed fallback values for light, height and sky access when the host gives none.
     */
    default int light(int x, int y, int z) { return 15; }

    default int height(int x, int z) { return 64; }

    default boolean canSeeSky(int x, int y, int z) { return true; }

    default void neighborsChanged(int x, int y, int z) {}

    /**
     * Throws by default, while neighborsChanged above silently does nothing.
     */
    default void blockUpdated(int x, int y, int z) {
        throw new UnsupportedOperationException("Host block update is not available");
    }

    /** World seed. */
    default long seed() { return 0L; }

    /** Legacy save directory, or null. */
    default File legacySaveDirectory() { return null; }

    /** Player transfer to a position, possibly in another dimension. */
    record Transfer(UUID player, int legacyDimension, double x, double y,
                    double z, float yaw, float pitch, Object teleporter) {}

    /** Moves a player as described by the transfer. */
    default void transferPlayer(Transfer transfer) {
        // The transfer carries an untyped teleporter object that is passed through to the host.
        throw new UnsupportedOperationException("Host dimension travel is not available");
    }

    /** Sets a player's portal cooldown. */
    default void portalCooldown(UUID player, int ticks) {}

    /** A player's portal cooldown. */
    default int portalCooldown(UUID player) { return 0; }

    /** Position of a block with the key within the radius, or null. */
    default int[] findBlock(String block, int x, int y, int z, int radius) {
        // Null means no block was found, and the masked overload depends on this.
        return null;
    }

    /**
     * Like {@link #findBlock(String, int, int, int, int)}, but the found
     * block's metadata must also match under the mask.
     */
    default int[] findBlock(String block, int mask, int metadata, int x, int y, int z, int radius) {
        // Only the first position found is checked against the mask. A mismatch returns null
        // without searching further.
        int[] position = findBlock(block, x, y, z, radius);
        // Only masked bits are compared. Example: mask 3 and metadata 5 give 1, so a found block
        // with metadata 9 (9 & 3 = 1) matches. Mask 0 accepts any found block.
        return position != null && (block(position[0], position[1], position[2]).metadata() & mask) == (metadata & mask)
                ? position : null;
    }
}
