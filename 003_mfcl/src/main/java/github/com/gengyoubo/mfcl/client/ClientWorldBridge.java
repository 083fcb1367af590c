/*
 * Keeps the legacy services' view of the client world in step with whichever Level the host client
 * currently holds. install makes one bridge the static active instance and registers its tick
 * method on the Forge event bus. On every client tick, and on every world() call, refresh compares
 * the host's f_91073_ Level with the one last bound. When the Level changes, refresh unloads and
 * unbinds the old one and binds the new one through an adapter that answers legacy queries from
 * the host Level and rejects changes to authoritative state. It then stores the bound legacy
 * object in the legacy loader's Minecraft class and passes it to LegacyEffects.
 */
package github.com.gengyoubo.mfcl.client;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyClientMutationException;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacySounds;
import github.com.gengyoubo.mfcl.bridge.UnmappedLegacyBlockException;
import github.com.gengyoubo.mfcl.content.HostBiomeQueries;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/** Publishes the authoritative client world to the original Minecraft field. */
public final class ClientWorldBridge {
    /**
     * Shared by the static world() method; each install call replaces it, and world() accepts only
     * the services object held here.
     */
    private static ClientWorldBridge active;

    private final LegacyServices services;
    /**
     * The host Level last bound, or null before the first refresh and while the host has no level;
     * refresh compares it by identity.
     */
    private Level current;

    private ClientWorldBridge(LegacyServices services) {
        this.services = services;
    }

    /**
     * Must run before world(), which throws IllegalStateException until a bridge built from the
     * same services object is active.
     */
    public static void install(LegacyServices services) {
        ClientWorldBridge bridge = new ClientWorldBridge(services);
        active = bridge;
        MinecraftForge.EVENT_BUS.addListener(bridge::tick);
    }

    /**
     * Refreshes inside inLegacy before reading bound(current), so a world switch that happened
     * since the last tick is applied before the legacy object is returned.
     */
    static Object world(LegacyServices services) throws Exception {
        if (active == null || active.services != services) {
            throw new IllegalStateException("Client world bridge is not installed");
        }
        return services.items().inLegacy(() -> {
            active.refresh();
            return services.worlds().bound(active.current);
        });
    }

    /**
     * Forge fires this in both the START and END phases; both phases refresh, and the tick call
     * receives true only for START.
     */
    private void tick(TickEvent.ClientTickEvent event) {
        try {
            services.items().inLegacy(() -> {
                refresh();
                // The refresh above still runs when m_91104_() returns true; only the legacy world
                // tick is skipped then.
                if (current != null && !net.minecraft.client.Minecraft.m_91087_().m_91104_()) {
                    services.worlds().tick(current, event.phase == TickEvent.Phase.START);
                }
                return null;
            });
        } catch (Exception failure) {
            // Checked failures from inLegacy are rethrown unchecked, so an error escapes the tick
            // event handler instead of being dropped.
            throw new IllegalStateException("Cannot refresh legacy client world", failure);
        }
    }

    private void refresh() {
        Level next = net.minecraft.client.Minecraft.m_91087_().f_91073_;
        // Identity comparison keeps the common per-tick case cheap: when the host Level is
        // unchanged, nothing is unbound, rebound or written reflectively.
        if (next == current) {
            return;
        }
        try {
            // The old world receives unloaded before unbind, so the legacy side sees an unload
            // while its binding still exists.
            if (current != null) {
                services.worlds().unloaded(current);
                services.worlds().unbind(current);
            }
            // Cleared before binding, so if bind or the reflective write throws, current stays
            // null and the next refresh tries the whole switch again.
            current = null;
            final Level next2 = next;
            // Stays null when the host has no level, so the reflective write below clears the
            // legacy field on disconnect.
            Object oldWorld = null;
            if (next2 != null) {
                // The dimension key string is computed once per bind and mapped to a legacy
                // numeric id through the dimensions service; the adapter returns both values
                // unchanged afterwards.
                String dimension = next2.m_46472_().m_135782_().toString();
                int oldDimension = services.dimensions().legacyId(dimension);
                oldWorld = services.worlds().bind(next2, new HostWorldAccess() {
                    public String dimensionKey() { return dimension; }
                    public int legacyDimensionId() { return oldDimension; }
                    public boolean clientSide() { return true; }
                    public long gameTime() { return next2.m_46467_(); }
                    public long dayTime() { return next2.m_46468_(); }
                    // Time on the client comes from the host Level, so the legacy side may read it
                    // but not write it.
                    public void setDayTime(long time) {
                        throw new UnsupportedOperationException("Client world cannot change authoritative time");
                    }

                    public int difficulty() { return next2.m_46791_().m_19028_(); }
                    // Returns null when no player with that UUID is in this Level; otherwise it
                    // copies the two food values into a Food record.
                    public Food food(UUID player) {
                        net.minecraft.world.entity.player.Player value = next2.m_46003_(player);
                        if (value == null) return null;
                        net.minecraft.world.food.FoodData data = value.m_36324_();
                        return new Food(data.m_38702_(), data.m_38722_());
                    }

                    public String biome(int x, int z) {
                        return HostBiomeQueries.key(next2, x, z);
                    }

                    // With a content bridge active, the lookup tries a known opaque representation
                    // first, then the legacy mapping, and falls back to a new opaque
                    // representation when the state is unmapped. Without one, only default block
                    // states are accepted, and they become registry keys with metadata 0. For
                    // example, default stone becomes ("minecraft:stone", 0), while
                    // minecraft:grass_block is renamed to minecraft:grass.
                    public Block block(int x, int y, int z) {
                        net.minecraft.world.level.block.state.BlockState state = next2.m_8055_(new BlockPos(x, y, z));
                        github.com.gengyoubo.mfcl.content.ModernContentBridge content =
                                github.com.gengyoubo.mfcl.content.ModernContentBridge.active();
                        if (content != null) {
                            HostWorldAccess.Block known = content.hostRepresentations().knownOpaque(state);
                            if (known != null) return known;
                            try { return content.legacyBlock(state); }
                            catch (UnmappedLegacyBlockException absent) {
                                return content.hostRepresentations().opaque(state);
                            }
                        }
                        if (!state.equals(state.m_60734_().m_49966_())) {
                            throw new UnsupportedOperationException(
                                    "Block state requires a legacy metadata mapping: " + state);
                        }
                        String key = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString();
                        return new Block(key.equals("minecraft:grass_block") ? "minecraft:grass" : key, 0);
                    }

                    // Every call throws, whatever the arguments, because client blocks are
                    // authoritative on the host.
                    public boolean setBlock(int x, int y, int z, Block value, int flags) {
                        throw new LegacyClientMutationException(
                                "Client world cannot change authoritative blocks");
                    }

                    public int light(int x, int y, int z) {
                        return next2.m_46803_(new BlockPos(x, y, z));
                    }

                    public int height(int x, int z) {
                        return next2.m_6924_(
                                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z);
                    }

                    public boolean canSeeSky(int x, int y, int z) {
                        return next2.m_45527_(new BlockPos(x, y, z));
                    }

                    // Traces against block outline shapes, ignores fluids and passes no entity to
                    // the ClipContext. A MISS gives null; otherwise the result holds the block
                    // coordinates, the face index from m_122411_() and the exact hit point.
                    public Hit rayTrace(double fromX, double fromY, double fromZ,
                                        double toX, double toY, double toZ) {
                        net.minecraft.world.phys.Vec3 from = new net.minecraft.world.phys.Vec3(fromX, fromY, fromZ);
                        net.minecraft.world.phys.Vec3 to = new net.minecraft.world.phys.Vec3(toX, toY, toZ);
                        net.minecraft.world.phys.BlockHitResult result = next2.m_45547_(
                                new net.minecraft.world.level.ClipContext(from, to,
                                        net.minecraft.world.level.ClipContext.Block.OUTLINE,
                                        net.minecraft.world.level.ClipContext.Fluid.NONE, null));
                        if (result.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS) return null;
                        net.minecraft.core.BlockPos pos = result.m_82425_();
                        return new Hit(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                                result.m_82434_().m_122411_(), result.m_82450_().f_82479_,
                                result.m_82450_().f_82480_, result.m_82450_().f_82481_);
                    }

                    public List<Entity> entities(double minX, double minY, double minZ,
                                                 double maxX, double maxY, double maxZ) {
                        return github.com.gengyoubo.mfcl.content.HostEntityQueries.query(
                                next2, minX, minY, minZ, maxX, maxY, maxZ);
                    }

                    // Players whose snapshot comes back null are filtered out, so the list can be
                    // shorter than the host's player list.
                    public List<Entity> players() {
                        return next2.m_6907_().stream()
                                .map(value -> github.com.gengyoubo.mfcl.content.HostEntityQueries
                                        .snapshot(next2, value))
                                .filter(java.util.Objects::nonNull)
                                .toList();
                    }

                    public Entity entity(UUID id) {
                        net.minecraft.world.entity.player.Player player = next2.m_46003_(id);
                        return player == null ? null
                                : github.com.gengyoubo.mfcl.content.HostEntityQueries.snapshot(next2, player);
                    }

                    public List<int[]> legacyTiles(int chunkX, int chunkZ) {
                        return github.com.gengyoubo.mfcl.content.LevelWorldBridge.legacyTiles(
                                next2, chunkX, chunkZ);
                    }

                    public boolean originalBlockRayTrace() {
                        return true;
                    }

                    // Only LegacyBlockEntity instances expose their legacy object; any other block
                    // entity, or none, yields null.
                    public Object tileEntity(int x, int y, int z) {
                        net.minecraft.world.level.block.entity.BlockEntity tile =
                                next2.m_7702_(new BlockPos(x, y, z));
                        return tile instanceof github.com.gengyoubo.mfcl.content.LegacyBlockEntity legacy
                                ? legacy.legacy() : null;
                    }

                    // Routes the event to the legacy logic with the legacy world currently bound
                    // to this Level and wraps any failure unchecked.
                    public void blockEvent(int x, int y, int z, String blockKey, int opcode, int argument) {
                        try {
                            services.logic().event(blockKey, services.worlds().bound(next2),
                                    x, y, z, opcode, argument);
                        } catch (Exception failure) {
                            throw new IllegalStateException("Cannot apply original client block event", failure);
                        }
                    }

                    // oldTile is not consulted; only LegacyBlockEntity instances are marked, and
                    // they also request a model data refresh.
                    public void markTileDirty(int x, int y, int z, Object oldTile) {
                        net.minecraft.world.level.block.entity.BlockEntity tile =
                                next2.m_7702_(new BlockPos(x, y, z));
                        if (tile instanceof github.com.gengyoubo.mfcl.content.LegacyBlockEntity legacy) {
                            legacy.m_6596_();
                            legacy.requestModelDataUpdate();
                        }
                    }

                    // Passes the current state as both the old and the new state with flag 3, so
                    // the host re-processes the position without changing the block.
                    public void blockUpdated(int x, int y, int z) {
                        BlockPos pos = new BlockPos(x, y, z);
                        net.minecraft.world.level.block.state.BlockState state =
                                next2.m_8055_(pos);
                        next2.m_7260_(pos, state, state, 3);
                    }

                    public void particle(String name, double x, double y, double z,
                                         double vx, double vy, double vz) {
                        LegacyParticles.spawn(next2, name, x, y, z, vx, vy, vz);
                    }

                    public void explosionEffect(double x, double y, double z) {
                        next2.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123812_,
                                x, y, z, 0.0D, 0.0D, 0.0D);
                    }

                    // Skips the event when actor equals the m_20148_() of f_91074_; a null actor,
                    // or a null f_91074_, always plays it.
                    public void levelEvent(UUID actor, int id, int x, int y, int z, int data) {
                        if (actor != null && net.minecraft.client.Minecraft.m_91087_().f_91074_ != null
                                && actor.equals(net.minecraft.client.Minecraft.m_91087_()
                                        .f_91074_.m_20148_())) return;
                        next2.m_46796_(id, new BlockPos(x, y, z), data);
                    }

                    // Uses the same exclusion rule as levelEvent, then maps the legacy sound id
                    // through LegacySounds.modernId and plays it on the MASTER source.
                    public void playSound(Sound sound) {
                        if (sound.excludedPlayer() != null
                                && net.minecraft.client.Minecraft.m_91087_().f_91074_ != null
                                && sound.excludedPlayer().equals(
                                        net.minecraft.client.Minecraft.m_91087_().f_91074_.m_20148_())) return;
                        net.minecraft.resources.ResourceLocation id =
                                net.minecraft.resources.ResourceLocation.parse(
                                        LegacySounds.modernId(sound.id()));
                        next2.m_7785_(sound.x(), sound.y(), sound.z(),
                                net.minecraft.sounds.SoundEvent.m_262824_(id),
                                net.minecraft.sounds.SoundSource.MASTER, sound.volume(),
                                sound.pitch(), sound.distanceDelay());
                    }


                    // The legacy side index is turned into a host Direction with m_122376_ before
                    // the query.
                    public int power(int x, int y, int z, int side) {
                        return next2.m_277185_(new BlockPos(x, y, z),
                                net.minecraft.core.Direction.m_122376_(side));
                    }

                    public boolean powered(int x, int y, int z) {
                        return next2.m_276867_(new BlockPos(x, y, z));
                    }

                    // Both host checks must pass; either one failing reports the position as not
                    // loaded.
                    public boolean loaded(int x, int y, int z) {
                        return next2.m_46739_(new BlockPos(x, y, z))
                                && next2.m_46805_(new BlockPos(x, y, z));
                    }
                });
                current = next2;
            }
            // Resolved through the legacy loader each time the world changes. func_71410_x is
            // invoked statically, and field_71441_e is set on the object it returns, to oldWorld
            // or to null.
            Class<?> mc = services.loader().loadClass("net.minecraft.client.Minecraft");
            mc.getField("field_71441_e").set(mc.getMethod("func_71410_x").invoke(null), oldWorld);
            // Receives the same object written to the field, null included, so the effects binding
            // follows every world switch.
            LegacyEffects.bind(services, oldWorld);
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot bind legacy client world", failure);
        }
    }
}
