/*
 * Answers collision, selection and replaceability for one block state by calling the original
 * block methods inside the legacy context. Each call runs against a temporary LegacyBlockScene
 * built from a View, with the block at the origin. Results are cached by the 27 cells around the
 * origin, each holding a block plus its tile bytes, in a least-recently-used map of at most 512
 * entries. Blocks that override the collision method get the real entity mirrored in when one is
 * passed, and those results skip the cache. Every computed query ends by calling the block's
 * inventory-bounds method.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Collision, selection and replaceability queries against original 1.7.10 blocks. */
public final class LegacyBlockShapes {
    /** Axis-aligned box as reported by the original game. */
    public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {}
    /** Minecraft 1.7.10 collision and selection shape for one state. */
    public record Shapes(List<Box> collision, List<Box> outline, boolean replaceable) {
        /**
         * Both box lists are copied into immutable lists.
         */
        public Shapes { collision = List.copyOf(collision); outline = List.copyOf(outline); }
    }

    private final LegacyServices services;
    private final Class<?> blockType;
    private final Class<?> worldType;
    private final Class<?> accessType;
    private final Class<?> boxType;
    private final Class<?> entityType;
    private final Object registry;
    private final Method getBlock;
    private final Method stateBounds;
    private final Method addCollision;
    private final Method selection;
    private final Method makeBox;
    private final Method collideCheck;
    private final Method replaceable;
    /**
     * Records, per key, whether the block's class overrides the collision method; each key is
     * computed once.
     */
    private final Map<String, Boolean> contextual = new HashMap<>();
    /**
     * ByteBuffer compares contents in equals and hashCode, unlike a byte array, so two cells with
     * equal tile bytes make equal cache keys.
     */
    private record Cell(HostWorldAccess.Block block, ByteBuffer tile) {}
    /**
     * Access-ordered map: each read moves an entry to the end, and once the map passes 512 entries
     * the least recently used one is dropped.
     */
    private final Map<List<Cell>, Shapes> cache = new LinkedHashMap<>(128, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<List<Cell>, Shapes> eldest) { return size() > 512; }
    };

    public LegacyBlockShapes(LegacyServices services) throws Exception {
        this.services = services;
        ClassLoader loader = services.loader();
        blockType = loader.loadClass("net.minecraft.block.Block");
        worldType = loader.loadClass("net.minecraft.world.World");
        accessType = loader.loadClass("net.minecraft.world.IBlockAccess");
        boxType = loader.loadClass("net.minecraft.util.AxisAlignedBB");
        entityType = loader.loadClass("net.minecraft.entity.Entity");
        registry = blockType.getField("field_149771_c").get(null);
        getBlock = registry.getClass().getMethod("func_82594_a", String.class);
        stateBounds = blockType.getMethod("func_149719_a", accessType, int.class, int.class, int.class);
        addCollision = blockType.getMethod("func_149743_a", worldType, int.class, int.class, int.class,
                boxType, java.util.List.class, entityType);
        selection = blockType.getMethod("func_149633_g", worldType, int.class, int.class, int.class);
        collideCheck = blockType.getMethod("func_149678_a", int.class, boolean.class);
        replaceable = blockType.getMethod("isReplaceable", accessType, int.class, int.class, int.class);
        makeBox = boxType.getMethod("func_72330_a", double.class, double.class, double.class,
                double.class, double.class, double.class);
    }

    public Shapes shapes(String key, LegacyBlockRendering.View view) throws Exception {
        return shapes(key, view, null);
    }

    /** Passes the entity to blocks that override collision handling; such results are not cached. */
    public Shapes shapes(String key, LegacyBlockRendering.View view, HostWorldAccess.Entity entity)
            throws Exception {
        return services.items().inLegacy(() -> {
            Object definition = getBlock.invoke(registry, key);
            var overrides = contextual.get(key);
            if (overrides == null) {
                // getMethod on the runtime class resolves the most-derived public declaration. If
                // that declaration is not on Block itself, the block overrides collision.
                overrides = definition.getClass().getMethod(addCollision.getName(), addCollision.getParameterTypes())
                        .getDeclaringClass() != blockType;
                contextual.put(key, overrides);
            }
            // Entity-dependent results bypass the cache.
            boolean shaped = entity != null && overrides;
            ArrayList<Cell> cells = new ArrayList<>(27);
            // Builds the key from all 27 offsets in -1..1 in a fixed x, y, z order. A missing tile
            // payload becomes an empty buffer, so null and empty payloads share a key. When shaped
            // is true, cells stays empty and is never used.
            if (!shaped) for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    byte[] tile = view.tileData(dx, dy, dz);
                    cells.add(new Cell(view.block(dx, dy, dz),
                            ByteBuffer.wrap(tile == null ? new byte[0] : tile).asReadOnlyBuffer()));
                }
            Shapes exact = shaped ? null : cache.get(cells);
            if (exact != null) return exact;
            try (LegacyBlockScene scene = new LegacyBlockScene(services, view)) {
                // Sets the block's bounds for this state before collecting boxes.
                stateBounds.invoke(definition, scene.world(), 0, 0, 0);
                ArrayList<Object> originalCollision = new ArrayList<>();
                // The mask spans -8 to 8 on each axis around the origin, and the list receives the
                // boxes the block reports for that mask.
                Object collisionMask = makeBox.invoke(null, -8.0, -8.0, -8.0, 8.0, 8.0, 8.0);
                // Only shaped queries pass a mirrored entity; otherwise the entity argument is
                // null.
                Object collisionEntity = shaped ? LegacyEntityAccess.mirror(services.items(),
                        scene.world(), entity, null) : null;
                addCollision.invoke(definition, scene.world(), 0, 0, 0, collisionMask,
                        originalCollision, collisionEntity);
                ArrayList<Box> collision = new ArrayList<>();
                for (Object box : originalCollision) collision.add(box(box));
                // Sets the bounds again before the selection query, so selection reads the state
                // bounds even if the collision call changed them.
                stateBounds.invoke(definition, scene.world(), 0, 0, 0);
                // When the block reports that it can't be targeted with this metadata, the outline
                // is empty.
                boolean canTarget = (Boolean) collideCheck.invoke(definition,
                        view.block(0, 0, 0).metadata(), false);
                Object originalSelection = canTarget ? selection.invoke(definition,
                        scene.world(), 0, 0, 0) : null;
                Shapes computed = new Shapes(collision,
                        originalSelection == null ? List.of() : List.of(box(originalSelection)),
                        (Boolean) replaceable.invoke(definition, scene.world(), 0, 0, 0));
                // Stores the result under an immutable copy of the cell list.
                if (!shaped) cache.put(List.copyOf(cells), computed);
                return computed;
            } finally {
                // Runs after every computed query, even a failed one; a cache hit returns before
                // this point.
                blockType.getMethod("func_149683_g").invoke(definition);
            }
        });
    }

    /**
     * Copies the six fields of the legacy box into Box in constructor order.
     */
    private Box box(Object aabb) throws Exception {
        return new Box(boxType.getField("field_72340_a").getDouble(aabb),
                boxType.getField("field_72338_b").getDouble(aabb),
                boxType.getField("field_72339_c").getDouble(aabb),
                boxType.getField("field_72336_d").getDouble(aabb),
                boxType.getField("field_72337_e").getDouble(aabb),
                boxType.getField("field_72334_f").getDouble(aabb));
    }

    /**
     * Looks up the block and runs its placement method in the legacy context with the given world,
     * position, side, hit offsets and metadata, returning the int it computes. The method is
     * resolved by reflection on every call.
     */
    public int placement(String key, Object world, int x, int y, int z, int side,
            float hitX, float hitY, float hitZ, int metadata) throws Exception {
        return services.items().inLegacy(() -> (Integer) blockType.getMethod("func_149660_a",
                worldType, int.class, int.class, int.class, int.class, float.class,
                float.class, float.class, int.class).invoke(getBlock.invoke(registry, key),
                world, x, y, z, side, hitX, hitY, hitZ, metadata));
    }

}
