/*
 * Wraps a View as a client-side legacy world, bound under a private identity, so original
 * renderers can read blocks, time and tile entities while every write fails. Tile entities are
 * built lazily on the first request for a position and cached for the life of the scene. close
 * unbinds the world and ends the audio preview, which is why callers open the scene in
 * try-with-resources.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Native read-only scene for original 1.7.10 block and tile-entity renderers. */
public final class LegacyBlockScene implements AutoCloseable {
    private final LegacyServices services;
    /**
     * Unique key for bind and unbind, so overlapping scenes keep separate bindings.
     */
    private final Object identity = new Object();
    private final Object world;
    private final Map<List<Integer>, Object> tiles = new HashMap<>();
    private final LegacyAudio.Preview audio;

    public LegacyBlockScene(LegacyServices services, LegacyBlockRendering.View view) throws Exception {
        this.services = services;
        world = services.worlds().bind(identity, new HostWorldAccess() {
            @Override public String dimensionKey() { return "mfcl:block_preview"; }
            @Override public int legacyDimensionId() { return 0; }
            @Override public boolean clientSide() { return true; }
            @Override public long gameTime() { return view.time(); }
            @Override public long dayTime() { return view.time(); }
            @Override public Block block(int x, int y, int z) { return view.block(x, y, z); }
            @Override public Object tileEntity(int x, int y, int z) { return tile(view, x, y, z); }
            // Writes throw to keep the scene read-only, while dirty marks and block updates are
            // silently ignored.
            @Override public void setDayTime(long time) { throw new UnsupportedOperationException("Read-only block scene"); }
            @Override public boolean setBlock(int x, int y, int z, Block block, int flags) {
                throw new UnsupportedOperationException("Read-only block scene");
            }
            @Override public void markTileDirty(int x, int y, int z, Object tile) {}
            @Override public void blockUpdated(int x, int y, int z) {}
        });
        audio = LegacyAudio.preview();
    }

    private Object tile(LegacyBlockRendering.View view, int x, int y, int z) {
        List<Integer> key = List.of(x, y, z);
        // Uses containsKey rather than a null check, so positions whose tile is null are cached
        // too and not rebuilt.
        if (tiles.containsKey(key)) return tiles.get(key);
        try {
            // Positions flagged as non-legacy get a host energy tile, or null when the view has no
            // energy state there.
            if (!view.legacyTile(x, y, z)) {
                HostEnergyAccess energy = view.energy(x, y, z);
                Object energyTile = energy == null ? null
                        : services.energy().hostTile(world, x, y, z, energy);
                tiles.put(key, energyTile);
                return energyTile;
            }
            HostWorldAccess.Block block = view.block(x, y, z);
            Object created = services.tiles().create(block.legacyKey(),
                    block.metadata(), world, x, y, z);
            // Saved tile data is loaded, and the tile re-attached, only when a non-empty payload
            // exists; otherwise the fresh tile is used as created.
            if (created != null) { byte[] data = view.tileData(x, y, z);
                if (data != null && data.length != 0) {
                    services.tiles().load(created, data);
                    services.tiles().attach(created, block.legacyKey(), block.metadata(), world, x, y, z);
                } }
            tiles.put(key, created); return created;
        }
        catch (Exception e) { throw new IllegalStateException(
                "Cannot construct preview tile at " + key, e); }
    }

    public Object world() { return world; }

    @Override public void close() {
        // The audio preview is closed even if unbinding throws.
        try { services.worlds().unbind(identity); }
        finally { audio.close(); }
    }
}
