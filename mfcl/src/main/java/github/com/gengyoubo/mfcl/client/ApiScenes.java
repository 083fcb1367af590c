/*
 * Keeps client-side legacy scenes: small sparse block grids, each bound to its own legacy world
 * through a Host adapter and drawn on demand. Blocks arrive through setBlock, through legacy code
 * writing via Host, or through operations run inside withWorld. Each change bumps a per-scene
 * version counter. render compares that counter with the version of its last build and, when they
 * differ, rebuilds a cached list of static geometry before drawing it and then the tiles. Scenes
 * are used only on the client thread, every public call is wrapped by the runtime under a category
 * label, and close drops the tiles and unbinds the world.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.blaze3d.vertex.PoseStack;

import github.com.gengyoubo.mfcl.api.LegacyObject;
import github.com.gengyoubo.mfcl.api.LegacyRuntime;
import github.com.gengyoubo.mfcl.api.LegacyScene;
import github.com.gengyoubo.mfcl.api.LegacyScenes;
import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyBlockRendering;
import github.com.gengyoubo.mfcl.bridge.LegacyPackets;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyTileRendering;
import github.com.gengyoubo.mfcl.bridge.LegacyVertexStream;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;
import github.com.gengyoubo.mfcl.internal.api.LegacyApiRuntime;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;

/** Bound legacy scenes using original generic level tiles and vertex replay. */
public final class ApiScenes implements LegacyScenes {
    /**
     * Answer for any cell the scene does not store; placing a block with this key removes the cell
     * instead of storing it.
     */
    private static final HostWorldAccess.Block AIR = new HostWorldAccess.Block("minecraft:air", 0);
    /**
     * Light value passed to every static and tile draw, so scene lighting does not depend on the
     * live level.
     */
    private static final int FULL_BRIGHT = 0x00f000f0;
    /**
     * Distance in blocks that renderTiles places its eye behind the centre of the scene bounds,
     * along the view direction.
     */
    private static final double EYE_DISTANCE = 8.0d;

    private final LegacyApiRuntime runtime;
    private final ModernContentBridge content;
    /**
     * Vertex replay renderer, created on first use by replay() and shared by every scene made by
     * this instance.
     */
    private LegacyBlockEntityRenderer replay;

    public ApiScenes(LegacyApiRuntime runtime, ModernContentBridge content) {
        this.runtime = runtime;
        this.content = content;
    }

    @Override
    public LegacyScene create() {
        // The thread check runs before the constructor, so a scene is never built off the client
        // thread.
        return runtime.call("SCENE", "create", () -> {
            requireClientThread();
            return new Scene();
        });
    }

    /**
     * Throws IllegalStateException off the client thread; the scene maps and the lazy replay field
     * have no synchronisation, so this check is what keeps them consistent.
     */
    private static void requireClientThread() {
        if (!LocalPlayerAccess.onClientThread()) {
            throw new IllegalStateException("Legacy scenes belong to the client thread");
        }
    }

    private LegacyBlockEntityRenderer replay() {
        if (replay == null) {
            replay = new LegacyBlockEntityRenderer(content);
        }
        return replay;
    }

    /**
     * Per-scene state: stored blocks, their legacy tiles, the bound legacy world and the cached
     * draw list with its version bookkeeping.
     */
    private final class Scene implements LegacyScene {
        /**
         * Block coordinate used as a map key; record equality makes two cells with the same x, y
         * and z the same key.
         */
        private record Cell(int x, int y, int z) {}
        /**
         * Cached draw entry: rebuild sets host for blocks in the minecraft namespace and geometry
         * for all others, leaving the other one null.
         */
        private record Static(Cell cell, BlockState host, List<LegacyVertexStream.Primitive> geometry) {}

        /**
         * Key under which this scene's world is bound and later unbound; a fresh object per scene
         * keeps the bindings of separate scenes apart.
         */
        private final Object identity = new Object();
        /**
         * Holds only non-air blocks; a missing cell reads as AIR.
         */
        private final Map<Cell, HostWorldAccess.Block> cells = new HashMap<>();
        /**
         * Legacy tile objects by cell, filled on placement, on lookup through Host, or by
         * setTileEntity.
         */
        private final Map<Cell, Object> tiles = new HashMap<>();
        /**
         * Cells whose tile threw while rendering; they are skipped until the next rebuild clears
         * this set.
         */
        private final Set<Cell> failedTiles = new HashSet<>();
        private final Object world;
        /**
         * Public field of the legacy World class, looked up by name and toggled by withWorld.
         */
        private final Field remote;
        private boolean closed;
        private int version;
        /**
         * Version at the last rebuild; version starts at 0, so -1 makes the first render rebuild.
         */
        private int built = -1;
        private List<Static> statics = List.of();

        /**
         * Loads the legacy World class through the legacy loader, then binds a world to this
         * scene's identity inside items().inLegacy; any failure propagates to create, where the
         * runtime wrapper sees it.
         */
        Scene() throws Exception {
            LegacyServices services = content.services();
            this.remote = services.loader().loadClass("net.minecraft.world.World").getField("field_72995_K");
            this.world = services.items().inLegacy(() -> services.worlds().bind(identity, new Host()));
        }

        /**
         * Answers legacy world queries from the scene's own maps, with a fixed dimension key and
         * id, client side, and time read from the live client level when one exists.
         */
        private final class Host implements HostWorldAccess {
            @Override public String dimensionKey() { return "mfcl:scene"; }
            @Override public int legacyDimensionId() { return 0; }
            @Override public boolean clientSide() { return true; }
            @Override public long gameTime() {
                ClientLevel level = Minecraft.m_91087_().f_91073_;
                // Without a loaded client level the scene reports game time 0.
                return level == null ? 0L : level.m_46467_();
            }
            @Override public long dayTime() {
                ClientLevel level = Minecraft.m_91087_().f_91073_;
                // Without a loaded level the day time is 6000; setDayTime below ignores writes, so
                // scene time only follows the live level.
                return level == null ? 6000L : level.m_46468_();
            }
            @Override public void setDayTime(long ticks) {}
            @Override public Block block(int x, int y, int z) {
                return cells.getOrDefault(new Cell(x, y, z), AIR);
            }
            /**
             * Writes from legacy code take the same path as setBlock, so tile handling and
             * versioning match; the flags are ignored and success is always reported.
             */
            @Override public boolean setBlock(int x, int y, int z, Block block, int flags) {
                place(new Cell(x, y, z), block);
                return true;
            }
            @Override public Object tileEntity(int x, int y, int z) {
                return tile(new Cell(x, y, z));
            }
            /**
             * The tile is attached against whatever block the cell holds, AIR when empty; if
             * attach throws, the map and version stay unchanged.
             */
            @Override public void setTileEntity(int x, int y, int z, Object tile) {
                Cell cell = new Cell(x, y, z);
                Block block = block(x, y, z);
                try {
                    content.services().tiles().attach(tile, block.legacyKey(), block.metadata(), world, x, y, z);
                } catch (Exception failure) {
                    throw new IllegalStateException("Cannot attach scene tile at " + cell, failure);
                }
                tiles.put(cell, tile);
                version++;
            }
            @Override public void removeTileEntity(int x, int y, int z) {
                drop(new Cell(x, y, z));
                version++;
            }
            /**
             * Only bumps the version, so the next render rebuilds.
             */
            @Override public void markTileDirty(int x, int y, int z, Object tile) {
                version++;
            }
            @Override public List<int[]> legacyTiles(int chunkX, int chunkZ) {
                ArrayList<int[]> result = new ArrayList<>();
                for (Cell cell : tiles.keySet()) {
                    // An arithmetic shift by 4 floors toward negative infinity: x = -1 falls in
                    // chunk -1 and x = 16 in chunk 1; y plays no part.
                    if ((cell.x() >> 4) == chunkX && (cell.z() >> 4) == chunkZ) {
                        result.add(new int[] { cell.x(), cell.y(), cell.z() });
                    }
                }
                return result;
            }
            /**
             * Block updates, block events, scheduled ticks and packets are accepted and discarded.
             */
            @Override public void blockUpdated(int x, int y, int z) {}
            @Override public void blockEvent(int x, int y, int z, String block, int event, int data) {}
            @Override public void schedule(int x, int y, int z, String block, int delay) {}
            @Override public void sendPacket(UUID recipient, LegacyPackets.Message packet) {}
            @Override public void broadcastPacket(LegacyPackets.Message packet) {}
        }

        /**
         * Central write path. Same key as before, for example metadata 2 changed to 5, keeps the
         * tile and re-attaches it; a different key drops it; then a stored block without a tile
         * gets a new one if create returns non-null. Placing air removes the cell, drops any tile,
         * and creates none.
         */
        private void place(Cell cell, HostWorldAccess.Block block) {
            HostWorldAccess.Block previous = cells.getOrDefault(cell, AIR);
            // Only the key is compared, so air with any metadata clears the cell.
            if (block.legacyKey().equals(AIR.legacyKey())) {
                cells.remove(cell);
            } else {
                cells.put(cell, block);
            }
            Object tile = tiles.get(cell);
            try {
                if (tile != null && previous.legacyKey().equals(block.legacyKey())) {
                    content.services().tiles().attach(tile, block.legacyKey(), block.metadata(), world,
                            cell.x(), cell.y(), cell.z());
                } else if (tile != null) {
                    drop(cell);
                }
                if (!tiles.containsKey(cell) && cells.containsKey(cell)) {
                    Object created = content.services().tiles().create(block.legacyKey(), block.metadata(),
                            world, cell.x(), cell.y(), cell.z());
                    if (created != null) {
                        tiles.put(cell, created);
                    }
                }
            } catch (Exception failure) {
                throw new IllegalStateException("Cannot place scene tile at " + cell, failure);
            }
            // The version only advances when no step above threw.
            version++;
        }

        /**
         * Creates a tile lazily for a stored block that lacks one; returns null for empty cells or
         * when creation yields null, and a null result is not remembered, so the next lookup tries
         * again.
         */
        private Object tile(Cell cell) {
            if (!tiles.containsKey(cell) && cells.containsKey(cell)) {
                HostWorldAccess.Block block = cells.get(cell);
                try {
                    Object created = content.services().tiles().create(block.legacyKey(), block.metadata(), world,
                            cell.x(), cell.y(), cell.z());
                    if (created != null) {
                        tiles.put(cell, created);
                    }
                    return created;
                } catch (Exception failure) {
                    throw new IllegalStateException("Cannot create scene tile at " + cell, failure);
                }
            }
            return tiles.get(cell);
        }

        /**
         * The tile leaves the map before the reflective no-argument method is invoked, so it is
         * gone from the scene even when that call fails.
         */
        private void drop(Cell cell) {
            Object tile = tiles.remove(cell);
            if (tile == null) {
                return;
            }
            try {
                tile.getClass().getMethod("func_145843_s").invoke(tile);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot invalidate scene tile at " + cell, failure);
            }
        }

        /**
         * Shared precondition for public calls: client thread first, then a closed scene fails
         * with IllegalStateException.
         */
        private void check() {
            requireClientThread();
            if (closed) {
                throw new IllegalStateException("Legacy scene is closed");
            }
        }

        @Override
        public void setBlock(int x, int y, int z, String legacyKey, int metadata) {
            // The null check sits outside the wrapper, so a null key reaches the caller as
            // NullPointerException before any scene check.
            Objects.requireNonNull(legacyKey);
            runtime.call("SCENE", "setBlock " + legacyKey + "@" + metadata, () -> {
                check();
                // Metadata must lie in 0..15; -1 or 16 are rejected before anything is stored.
                if (metadata < 0 || metadata > 15) {
                    throw new IllegalArgumentException("Metadata outside 0..15: " + metadata);
                }
                // Air is always accepted; any other key must appear in the runtime's BLOCK
                // registry keys.
                if (!legacyKey.equals(AIR.legacyKey()) && !runtime.registryKeys(LegacyRuntime.Registry.BLOCK).contains(legacyKey)) {
                    throw new IllegalArgumentException("Unknown old block " + legacyKey);
                }
                // Placement runs inside items().inLegacy because it may create and attach legacy
                // tiles.
                return content.services().items().inLegacy(() -> {
                    place(new Cell(x, y, z), new HostWorldAccess.Block(legacyKey, metadata));
                    return null;
                });
            });
        }

        @Override
        public String blockKey(int x, int y, int z) {
            return runtime.call("SCENE", "blockKey", () -> {
                check();
                // Reads neither create tiles nor bump the version.
                return cells.getOrDefault(new Cell(x, y, z), AIR).legacyKey();
            });
        }

        @Override
        public int metadata(int x, int y, int z) {
            return runtime.call("SCENE", "metadata", () -> {
                check();
                return cells.getOrDefault(new Cell(x, y, z), AIR).metadata();
            });
        }

        @Override
        public <T> T withWorld(Function<LegacyObject, T> operation) {
            Objects.requireNonNull(operation);
            return runtime.call("SCENE", "withWorld", () -> {
                check();
                // The liveness supplier handed over with the world reads true only while the
                // operation runs; the outer finally sets it false even when the legacy call
                // throws.
                AtomicBoolean alive = new AtomicBoolean(true);
                try {
                    return content.services().items().inLegacy(() -> {
                        // The remote flag is cleared while the operation runs and set back to true
                        // in the finally; the version is bumped unconditionally because the
                        // operation may have changed anything.
                        remote.setBoolean(world, false);
                        try {
                            return operation.apply(runtime.borrowed(world, alive::get));
                        } finally {
                            remote.setBoolean(world, true);
                            version++;
                        }
                    });
                } finally {
                    alive.set(false);
                }
            });
        }

        @Override
        public Optional<Bounds> bounds() {
            // Inclusive min and max over stored cells only; tiles play no part. Cells (0,0,0) and
            // (2,1,-3) give min (0,0,-3) and max (2,1,0); no cells gives an empty Optional.
            return runtime.call("SCENE", "bounds", () -> {
                check();
                if (cells.isEmpty()) {
                    return Optional.empty();
                }
                int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
                int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
                for (Cell cell : cells.keySet()) {
                    minX = Math.min(minX, cell.x()); minY = Math.min(minY, cell.y()); minZ = Math.min(minZ, cell.z());
                    maxX = Math.max(maxX, cell.x()); maxY = Math.max(maxY, cell.y()); maxZ = Math.max(maxZ, cell.z());
                }
                return Optional.of(new Bounds(minX, minY, minZ, maxX, maxY, maxZ));
            });
        }

        @Override
        public void render(Object poseStack, Object buffers, float partialTick, float yaw, float pitch) {
            // Casts happen before the wrapper, so arguments of the wrong type reach the caller as
            // ClassCastException.
            PoseStack pose = (PoseStack) Objects.requireNonNull(poseStack);
            MultiBufferSource sink = (MultiBufferSource) Objects.requireNonNull(buffers);
            runtime.call("SCENE_RENDER", "render", () -> {
                check();
                // Rebuilds only after a change; otherwise the cached statics are drawn as they
                // are.
                if (built != version) {
                    rebuild();
                }
                BlockRenderDispatcher blocks = Minecraft.m_91087_().m_91289_();
                for (Static entry : statics) {
                    // Each entry is pushed, moved to its cell offset from the caller's pose,
                    // drawn, then popped, so entries do not shift one another.
                    pose.m_85836_();
                    pose.m_252880_(entry.cell().x(), entry.cell().y(), entry.cell().z());
                    if (entry.host() != null) {
                        blocks.renderSingleBlock(entry.host(), pose, sink, FULL_BRIGHT,
                                OverlayTexture.f_118083_, ModelData.EMPTY, null);
                    } else {
                        replay().render(entry.geometry(), pose, sink, FULL_BRIGHT, OverlayTexture.f_118083_);
                    }
                    pose.m_85849_();
                }
                // Tiles are captured again every frame after the statics rather than cached.
                renderTiles(pose, sink, partialTick, yaw, pitch);
                return null;
            });
        }

        /**
         * Builds the draw list from every stored cell; the original block rendering must be
         * available, otherwise this throws and render fails.
         */
        private void rebuild() {
            LegacyBlockRendering rendering = content.blockRendering();
            if (rendering == null) {
                throw new IllegalStateException("Original block rendering is not ready");
            }
            ArrayList<Static> result = new ArrayList<>();
            for (var entry : cells.entrySet()) {
                Cell cell = entry.getKey();
                HostWorldAccess.Block block = entry.getValue();
                try {
                    // Blocks in the minecraft namespace use their modern block state, kept only
                    // when both state checks pass, the second requiring render shape MODEL; others
                    // of that namespace draw nothing.
                    if (block.legacyKey().startsWith("minecraft:")) {
                        BlockState state = content.modernBlock(block);
                        if (state.m_60819_().m_76178_()
                                && state.m_60799_() == RenderShape.MODEL) {
                            result.add(new Static(cell, state, null));
                        }
                        continue;
                    }
                    ArrayList<LegacyVertexStream.Primitive> geometry = new ArrayList<>();
                    // Neighbour reads are relative to the captured cell: offset (1,0,0) from cell
                    // (4,0,4) reads cell (5,0,4), and missing cells read as AIR.
                    for (LegacyBlockRendering.Layer layer : rendering.capture(
                            block.legacyKey(), block.metadata(),
                            (x, y, z) -> cells.getOrDefault(
                                    new Cell(cell.x() + x, cell.y() + y, cell.z() + z), AIR))) {
                        geometry.addAll(layer.geometry());
                    }
                    // A block whose layers captured no geometry adds no entry.
                    if (!geometry.isEmpty()) {
                        result.add(new Static(cell, null, List.copyOf(geometry)));
                    }
                } catch (Exception | LinkageError failure) {
                    // A block that fails to render is recorded and skipped; the
                    // rest of the scene still draws.
                    runtime.note("SCENE_RENDER", block.legacyKey() + "@" + block.metadata()
                            + " at " + cell, failure);
                }
            }
            // Clearing failedTiles gives failed tiles another try after any change; built is set
            // even when blocks failed above, so those blocks are not retried until the version
            // changes again.
            statics = List.copyOf(result);
            failedTiles.clear();
            built = version;
        }

        /**
         * Captures every tile that has a renderer from a synthetic eye, then replays its
         * primitives at its cell; a tile that throws is noted and skipped on later frames.
         */
        private void renderTiles(PoseStack pose, MultiBufferSource sink, float partialTick,
                float yaw, float pitch) throws Exception {
            if (tiles.isEmpty()) {
                return;
            }
            LegacyTileRendering rendering = content.blockRendering().tiles();
            Minecraft mc = Minecraft.m_91087_();
            // Place the eye EYE_DISTANCE behind the scene centre along the
            // view ray, like the preview camera.
            LegacyScene.Bounds box = bounds().orElse(new LegacyScene.Bounds(0, 0, 0, 0, 0, 0));
            double radiansYaw = Math.toRadians(yaw);
            double radiansPitch = Math.toRadians(pitch);
            // With yaw 0 and pitch 0 the look vector is (0, 0, 1), so the eye sits at centre z
            // minus 8 and level with the centre.
            double lookX = -Math.sin(radiansYaw) * Math.cos(radiansPitch);
            double lookY = -Math.sin(radiansPitch);
            double lookZ = Math.cos(radiansYaw) * Math.cos(radiansPitch);
            double eyeX = (box.minX() + box.maxX() + 1) / 2.0 - lookX * EYE_DISTANCE;
            double eyeY = (box.minY() + box.maxY() + 1) / 2.0 - lookY * EYE_DISTANCE;
            double eyeZ = (box.minZ() + box.maxZ() + 1) / 2.0 - lookZ * EYE_DISTANCE;
            // Tick count read from the local player, 0 when there is no player.
            int ticks = mc.f_91074_ == null ? 0 : mc.f_91074_.f_19797_;
            try {
                // Tile renderers see the scene world and this eye while capturing;
                // the live level's view is restored afterwards.
                rendering.view(world, eyeX, eyeY, eyeZ, yaw, pitch, ticks);
                // Iterates a copy because capturing may reach Host and change the tile map.
                for (var entry : List.copyOf(tiles.entrySet())) {
                    Cell cell = entry.getKey();
                    Object tile = entry.getValue();
                    if (failedTiles.contains(cell)) {
                        continue;
                    }
                    try {
                        if (!rendering.hasRenderer(tile)) {
                            continue;
                        }
                        // The tile's offset from the synthetic eye is passed to capture, while the
                        // replay below is placed at the cell itself.
                        List<LegacyVertexStream.Primitive> primitives = rendering.capture(
                                tile, partialTick,
                                cell.x() - eyeX, cell.y() - eyeY, cell.z() - eyeZ);
                        pose.m_85836_();
                        try {
                            pose.m_252880_(cell.x(), cell.y(), cell.z());
                            replay().render(primitives, pose, sink, FULL_BRIGHT, OverlayTexture.f_118083_);
                        } finally {
                            pose.m_85849_();
                        }
                    } catch (Exception | LinkageError failure) {
                        // Marking the cell stops a broken tile from throwing and being noted again
                        // on every frame until the next rebuild.
                        failedTiles.add(cell);
                        runtime.note("SCENE_RENDER", "tile " + cells.getOrDefault(cell, AIR)
                                + " at " + cell, failure);
                    }
                }
            } finally {
                // Runs even after a failure, so tile rendering does not stay pointed at the scene
                // world.
                restoreView(rendering, mc);
            }
        }

        /**
         * Points tile rendering back at the world bound to the live client level, using the
         * camera's position and angles; returns quietly when no level is loaded or the level has
         * no bound world.
         */
        private void restoreView(LegacyTileRendering rendering, Minecraft mc) throws Exception {
            if (mc.f_91073_ == null) {
                return;
            }
            Object live = content.services().worlds().findBound(mc.f_91073_);
            if (live == null) {
                return;
            }
            Camera camera = mc.f_91063_.m_109153_();
            Vec3 eye = camera.m_90583_();
            rendering.view(live, eye.f_82479_, eye.f_82480_, eye.f_82481_,
                    camera.m_90590_(), camera.m_90589_(),
                    mc.f_91074_ == null ? 0 : mc.f_91074_.f_19797_);
        }

        @Override
        public void close() {
            // Repeated calls return before the wrapper and thread check; closed is set before the
            // tiles are dropped, so later scene calls fail check, and the world is unbound in a
            // finally even when a drop throws.
            if (closed) {
                return;
            }
            runtime.call("SCENE", "close", () -> {
                requireClientThread();
                closed = true;
                content.services().items().inLegacy(() -> {
                    try {
                        for (Cell cell : List.copyOf(tiles.keySet())) {
                            drop(cell);
                        }
                    } finally {
                        content.services().worlds().unbind(identity);
                    }
                    return null;
                });
                return null;
            });
        }
    }
}
