/*
 * Defines the host-neutral surface through which legacy code reads and changes world, block,
 * entity and player state, with nested records as the data carried across it. Only eight members
 * are abstract (dimensionKey, legacyDimensionId, clientSide, gameTime, dayTime, setDayTime, block
 * and setBlock), and every other member has a default, so a host overrides only what it supports.
 * Those defaults fall into three kinds: fixed neutral values or null and empty results, silent
 * no-ops for optional effects, and UnsupportedOperationException for changes that cannot be faked.
 * Callers therefore have to treat null returns as unavailable data and be ready for the exception
 * on mutations.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * Host-neutral access to world, entity and player state for legacy code.
 */
public interface HostWorldAccess {
    /**
     * Block identified by its legacy registry key and metadata.
     */
    record Block(String legacyKey, int metadata) {}

    default boolean dimensionWorld() {
        return true;
    }

    /**
     * Defaults to null, meaning the host offers no native tile payload for this position;
     * nativeEntityData below follows the same null convention keyed by entity id.
     */
    default byte[] nativeTileData(int x, int y, int z) {
        return null;
    }

    default byte[] nativeEntityData(UUID id) {
        return null;
    }

    /**
     * Abstract, like legacyDimensionId and clientSide: no fallback exists, so every host must
     * report which dimension it serves and on which side it runs.
     */
    String dimensionKey();

    int legacyDimensionId();

    boolean clientSide();

    default int difficulty() {
        return 2;
    }

    default int skyDarken() {
        return 0;
    }

    default int viewDistance() {
        return 10;
    }

    /** Current host time in game ticks. */
    long gameTime();

    /**
     * Read and written as a pair with setDayTime; both are abstract and nothing shown here derives
     * them from gameTime, so the host decides how the two clocks relate.
     */
    long dayTime();

    void setDayTime(long value);

    /**
     * Every column reports plains unless overridden, while setBiome throws, so a host without
     * biome support reads a uniform world but rejects writes.
     */
    default String biome(int x, int z) {
        return "minecraft:plains";
    }

    default void setBiome(int x, int z, String key) {
        throw new UnsupportedOperationException("Host biome mutation is not available");
    }

    /** Returns the block at a legacy coordinate. */
    Block block(int x, int y, int z);

    /**
     * Abstract counterpart of block; flags is passed through untouched, and its meaning, like the
     * boolean result, is defined by the host.
     */
    boolean setBlock(int x, int y, int z, Block block, int flags);

    /**
     * Permissive defaults: placement is allowed, every position counts as loaded, and the redstone
     * queries below report no signal (false from powered, 0 from power) until the host overrides
     * them.
     */
    default boolean canPlaceBlock(Block block, int x, int y, int z) {
        return true;
    }

    default boolean powered(int x, int y, int z) {
        return false;
    }

    /** Returns signal power received on a specific side. */
    default int power(int x, int y, int z, int side) {
        return 0;
    }

    default boolean loaded(int x, int y, int z) {
        return true;
    }

    record Sound(
            double x,
            double y,
            double z,
            String id,
            float volume,
            float pitch,
            boolean distanceDelay,
            UUID excludedPlayer
    ) {
    }

    /**
     * Cosmetic outputs such as this one, levelEvent, explosionEffect and particle default to empty
     * bodies, so a host without them drops the effect instead of failing.
     */
    default void playSound(Sound sound) {
    }

    default void levelEvent(UUID excludedPlayer, int event, int x, int y, int z, int data) {
    }

    default void explosionEffect(double x, double y, double z) {
    }

    default void particle(String name, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
    }

    /**
     * Sending to one recipient is a silent no-op by default, whereas broadcastPacket throws, so a
     * host without packet support loses directed messages quietly but fails loudly on broadcasts.
     */
    default void sendPacket(UUID recipient, LegacyPackets.Message packet) {
    }

    default void broadcastPacket(LegacyPackets.Message packet) {
        throw new UnsupportedOperationException("Host packet broadcast is not available");
    }

    record Projectile(
            double x,
            double y,
            double z,
            double motionX,
            double motionY,
            double motionZ,
            double damage,
            boolean burning,
            UUID owner
    ) {
    }

    default void spawnProjectile(Projectile projectile) {
    }

    /**
     * False by default reports that the host did not take the entity; hostedLegacyEntity then
     * yields null for any id.
     */
    default boolean spawnLegacyEntity(Object entity) {
        return false;
    }

    default Object hostedLegacyEntity(UUID id) {
        return null;
    }

    default void legacyEntityState(UUID id, byte state) {
    }

    record Abilities(boolean creative, boolean invulnerable) {
    }

    record Food(int level, float saturation) {
    }

    record Flight(boolean allowed, boolean flying) {
    }

    record Modifier(UUID id, String name, double amount, int operation, boolean permanent) {
    }

    record Attribute(String name, double base, List<Modifier> modifiers) {
    }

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
            UUID attacker
    ) {
    }

    /**
     * The default false reports that no damage was applied; ignite below does nothing unless
     * overridden.
     */
    default boolean damage(Damage damage) {
        return false;
    }

    default void ignite(UUID target, int seconds) {
    }

    /**
     * Null here means the host exposes no attribute data, which is distinct from an empty list;
     * the overload below receives both the old and new lists and throws unless overridden.
     */
    default List<Attribute> attributes(UUID player) { return null; }

    default void attributes(UUID player, List<Attribute> before, List<Attribute> after) {
        throw new UnsupportedOperationException("Host attributes are not available");
    }

    /**
     * Serialized entity data is null by default, and both removeEntity and restoreEntity throw, so
     * a round trip through entityData and restoreEntity needs a host that overrides all three.
     */
    default String entityData(UUID entity) { return null; }

    default void removeEntity(UUID entity) {
        throw new UnsupportedOperationException("Host entity removal is not available");
    }

    /** Restores a serialized entity, returning whether it was restored. */
    default boolean restoreEntity(String data, double x, double y, double z, String name) {
        throw new UnsupportedOperationException("Host entity restoration is not available");
    }

    record Sheep(int color, boolean sheared) {}

    /**
     * Null means no sheep state is known for the id, while the sheared setter throws.
     */
    default Sheep sheep(UUID id) { return null; }

    default void sheared(UUID id, boolean value) {
        throw new UnsupportedOperationException("Host shearing is not available");
    }

    /** Keeps or releases a ticket for a chunk column. */
    default void forceChunk(UUID ticket, int x, int z, boolean force) {
        // Throws regardless of the force flag, so releasing a ticket fails the same way as taking
        // one.
        throw new UnsupportedOperationException("Host chunk tickets are not available");
    }

    /**
     * The getter returns null when flight state is unknown; the setter overload throws.
     */
    default Flight flight(UUID player) { return null; }

    default void flight(UUID player, Flight flight) {
        throw new UnsupportedOperationException("Host flight mutation is not available");
    }

    default void addEffect(UUID target, int potion, int duration, int amplifier, boolean ambient) {
    }

    /**
     * Unpacks the record into the five-argument overload, so a host only needs to override that
     * one form to receive effects from both paths.
     */
    default void addEffect(UUID target, LegacyPlayerBody.Effect effect) {
        addEffect(target, effect.id(), effect.duration(), effect.amplifier(), effect.ambient());
    }

    /**
     * Unlike attributes, this getter defaults to an empty list rather than null, so callers can
     * iterate it without a null check.
     */
    default List<LegacyPlayerBody.Effect> effects(UUID target) {
        return List.of();
    }

    default void heal(UUID target, float amount) {
    }

    default void removeEffect(UUID target, int potion) {
    }

    default void clearEffects(UUID target) {
    }

    /**
     * Food reads null by default, while setFood and addExhaustion throw; a host must override
     * those setters before legacy hunger changes can apply.
     */
    default Food food(UUID player) { return null; }

    default void setFood(UUID player, Food food) { throw new UnsupportedOperationException("Host player food mutation is not available"); }

    default void addExhaustion(UUID player, float amount) { throw new UnsupportedOperationException("Host player exhaustion is not available"); }

    /**
     * Boxed so null can mean the statistic is unknown while 0 stays a real count; the setter
     * overload is a no-op by default.
     */
    default Integer statistic(UUID player, String originalId) {
        return null;
    }

    default void statistic(UUID player, String originalId, int value) {
    }

    record Transfer(
            UUID player,
            int legacyDimension,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            Object teleporter
    ) {
    }

    /**
     * Throws unless overridden; the Transfer record carries the teleporter as an opaque Object for
     * the host to interpret.
     */
    default void transferPlayer(Transfer transfer) {
        throw new UnsupportedOperationException("Host dimension travel is not available");
    }

    /**
     * The setter discards the value and the getter returns 0, so by default no cooldown is ever
     * observed.
     */
    default void portalCooldown(UUID player, int ticks) {
    }

    default int portalCooldown(UUID player) {
        return 0;
    }

    default void swing(UUID entity) {
    }

    /**
     * Defaults to false, so player attacks are refused unless the host allows them.
     */
    default boolean canAttackPlayer(UUID attacker, UUID target) {
        return false;
    }

    /** Entity snapshot. */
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
            Float health,
            byte[] entityData,
            int pickupDelay
    ) {
        /**
         * Telescoping constructors: each one drops the last component and fills it with a default,
         * so pickupDelay becomes 0, entityData and health null, abilities null, age and love 0,
         * and finally entityId 0 with a null item.
         */
        public Entity(UUID id, String legacyClass, String name, double x, double y, double z, double motionX, double motionY, double motionZ, float fallDistance, float width, float height, boolean sneaking, boolean pushable, int entityId, LegacyClientData.Stack item, int age, int love, Abilities abilities, Float health, byte[] entityData) {
            this(id, legacyClass, name, x, y, z, motionX, motionY, motionZ, fallDistance, width, height, sneaking, pushable, entityId, item, age, love, abilities, health, entityData, 0);
        }

        public Entity(UUID id, String legacyClass, String name, double x, double y, double z, double motionX, double motionY, double motionZ, float fallDistance, float width, float height, boolean sneaking, boolean pushable, int entityId, LegacyClientData.Stack item, int age, int love, Abilities abilities, Float health) {
            this(id, legacyClass, name, x, y, z, motionX, motionY, motionZ, fallDistance, width, height, sneaking, pushable, entityId, item, age, love, abilities, health, null);
        }

        public Entity(UUID id, String legacyClass, String name, double x, double y, double z, double motionX, double motionY, double motionZ, float fallDistance, float width, float height, boolean sneaking, boolean pushable, int entityId, LegacyClientData.Stack item, int age, int love, Abilities abilities) {
            this(id, legacyClass, name, x, y, z, motionX, motionY, motionZ, fallDistance, width, height, sneaking, pushable, entityId, item, age, love, abilities, null);
        }

        public Entity(UUID id, String legacyClass, String name, double x, double y, double z, double motionX, double motionY, double motionZ, float fallDistance, float width, float height, boolean sneaking, boolean pushable, int entityId, LegacyClientData.Stack item, int age, int love) {
            this(id, legacyClass, name, x, y, z, motionX, motionY, motionZ, fallDistance, width, height, sneaking, pushable, entityId, item, age, love, null);
        }

        public Entity(UUID id, String legacyClass, String name, double x, double y, double z, double motionX, double motionY, double motionZ, float fallDistance, float width, float height, boolean sneaking, boolean pushable, int entityId, LegacyClientData.Stack item) {
            this(id, legacyClass, name, x, y, z, motionX, motionY, motionZ, fallDistance, width, height, sneaking, pushable, entityId, item, 0, 0);
        }

        public Entity(UUID id, String legacyClass, String name, double x, double y, double z, double motionX, double motionY, double motionZ, float fallDistance, float width, float height, boolean sneaking, boolean pushable) {
            this(id, legacyClass, name, x, y, z, motionX, motionY, motionZ, fallDistance, width, height, sneaking, pushable, 0, null);
        }

        /** Returns a copy whose position is relative to the given origin. */
        public Entity relativeTo(double originX, double originY, double originZ) {
            // Only the position is shifted; motion and every other component carry over unchanged,
            // and the same entityData array reference is shared with this snapshot. Example: x =
            // 10.5 with originX = 8 gives 2.5.
            return new Entity(
                    id,
                    legacyClass,
                    name,
                    x - originX,
                    y - originY,
                    z - originZ,
                    motionX,
                    motionY,
                    motionZ,
                    fallDistance,
                    width,
                    height,
                    sneaking,
                    pushable,
                    entityId,
                    item,
                    age,
                    love,
                    abilities,
                    health,
                    entityData,
                    pickupDelay
            );
        }
    }

    /** Returns host entities in an absolute box. */
    default List<Entity> entities(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Empty by default, as is players(); entity and existingEntity return null for every id
        // until overridden.
        return List.of();
    }

    default Entity entity(UUID id) {
        return null;
    }

    default Object existingEntity(UUID id) { return null; }

    default List<Entity> players() {
        return List.of();
    }

    default void explode(
            double x,
            double y,
            double z,
            float power,
            boolean fire,
            boolean breakBlocks
    ) {
    }

    /**
     * Motion returns position together with fallDistance and love to the host in one call;
     * applyMotion drops it by default.
     */
    record Motion(UUID id, double x, double y, double z, float fallDistance, int love) {}

    default void applyMotion(Motion motion) {}

    default void droppedItem(UUID id, LegacyClientData.Stack stack) {}

    default void updateComparators(int x, int y, int z) {}

    /**
     * Block events and scheduled ticks identify the block by its string key, and both throw by
     * default, unlike the no-op neighborsChanged further down.
     */
    default void blockEvent(int x, int y, int z, String block, int event, int data) {
        throw new UnsupportedOperationException("Host block events are not available");
    }

    default void schedule(int x, int y, int z, String block, int delay) {
        throw new UnsupportedOperationException("Host block scheduling is not available");
    }

    /** Block hit returned by the host ray tracer. */
    record Hit(int x, int y, int z, int side, double hitX, double hitY, double hitZ) {}

    /**
     * A null result cannot distinguish a miss from a host without ray tracing;
     * originalBlockRayTrace stays false unless the host overrides it.
     */
    default Hit rayTrace(double startX, double startY, double startZ, double endX, double endY, double endZ) {
        return null;
    }

    default boolean originalBlockRayTrace() {
        return false;
    }

    default List<int[]> legacyTiles(int chunkX, int chunkZ) {
        return List.of();
    }

    /**
     * All TileEntity access (lookup, spawner type, assignment, removal and dirty marking) throws
     * by default, so tile-backed legacy blocks need a host that overrides these methods.
     */
    default Object tileEntity(int x, int y, int z) {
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
     * Neutral world metrics: full light, surface height 64, build range 0 to 256 and open sky at
     * every position, regardless of coordinates.
     */
    default int light(int x, int y, int z) { return 15; }

    default int height(int x, int z) { return 64; }

    default int minBuildHeight() { return 0; }

    default int maxBuildHeight() { return 256; }

    default boolean canSeeSky(int x, int y, int z) { return true; }

    default void neighborsChanged(int x, int y, int z) {}

    /**
     * Throws by default, whereas neighborsChanged above is an empty body, so only this update
     * notification fails on hosts without support.
     */
    default void blockUpdated(int x, int y, int z) {
        throw new UnsupportedOperationException("Host block update is not available");
    }

    /**
     * The seed defaults to 0 and the save directory to null, which callers must handle when the
     * host provides neither.
     */
    default long seed() { return 0L; }

    default File legacySaveDirectory() { return null; }

    /**
     * Null by default means no match, which also makes the masked overload below return null.
     */
    default int[] findBlock(String legacyKey, int x, int y, int z, int radius) {
        return null;
    }

    /** Finds a block whose metadata matches {@code metadata} under {@code mask}. */
    default int[] findBlock(String legacyKey, int mask, int metadata, int x, int y, int z, int radius) {
        // Checks only the single position returned by the unmasked search and re-reads its
        // metadata through block. Example: mask 3 and metadata 6 require (meta & 3) == 2, so a
        // found block with metadata 10 matches, while 5 gives 1 and yields null without searching
        // further.
        int[] found = findBlock(legacyKey, x, y, z, radius);
        return found != null && (block(found[0], found[1], found[2]).metadata() & mask) == (metadata & mask) ? found : null;
    }
}
