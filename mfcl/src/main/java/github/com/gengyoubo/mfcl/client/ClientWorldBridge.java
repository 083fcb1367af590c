/*
 * Keeps the legacy client world in step with the host client's current level. install makes one
 * instance the static active bridge and registers its tick listener. On each tick, and on each
 * world call, refresh compares the host level with the last one bound. When they differ it unloads
 * and unbinds the old legacy world, binds the new level through an anonymous HostWorldAccess
 * adapter, and stores the result in the legacy client singleton by reflection. This work runs
 * inside services.items().inLegacy, and the adapter reads from the host level but refuses to
 * change blocks or time.
 */
package github.com.gengyoubo.mfcl.client;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyClientMutationException;
import github.com.gengyoubo.mfcl.bridge.LegacyPlayerBody;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacySounds;
import github.com.gengyoubo.mfcl.bridge.LegacyTiles;
import github.com.gengyoubo.mfcl.bridge.UnmappedLegacyBlockException;
import github.com.gengyoubo.mfcl.content.HostBiomeQueries;
import github.com.gengyoubo.mfcl.content.HostEntityQueries;
import github.com.gengyoubo.mfcl.content.LegacyBlockEntity;
import github.com.gengyoubo.mfcl.content.LevelWorldBridge;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public final class ClientWorldBridge
{
    /**
     * The most recently installed bridge; install overwrites it, so world only works for the
     * services passed to the latest install.
     */
    private static ClientWorldBridge active;
    private final LegacyServices services;
    /**
     * The host level last bound to the legacy side, compared by identity in refresh; null while no
     * level is bound.
     */
    private Level current;

    private ClientWorldBridge(final LegacyServices services)
    {
        this.services = services;
    }

    public static void install(final LegacyServices services)
    {
        final var bridge = new ClientWorldBridge(services);
        active = bridge;
        MinecraftForge.EVENT_BUS.addListener(bridge::tick);
    }

    /**
     * Refreshes first so a level change since the last tick is picked up, then returns the legacy
     * world bound to the current level. Throws when no bridge is installed or when the given
     * services are not the same reference as the installed one.
     */
    static Object world(final LegacyServices services) throws Exception
    {
        if (active == null || active.services != services)
            throw new IllegalStateException("Client world bridge is not installed");
        return services.items().inLegacy(() ->
        {
            active.refresh();
            return services.worlds().bound(active.current);
        });
    }

    /**
     * Runs at both tick phases: refresh first so the legacy world matches the current level, then
     * tick it with true at START and false at END. The tick is skipped while m_91104_ returns
     * true, and any failure is rethrown unchecked out of the listener.
     */
    private void tick(final TickEvent.ClientTickEvent event)
    {
        try
        {
            services.items().inLegacy(() ->
            {
                refresh();
                if (current != null
                        && !Minecraft.m_91087_().m_91104_())
                    services.worlds().tick(current, event.phase == TickEvent.Phase.START);
                return null;
            });
        }
        catch (final Exception failure)
        {
            throw new IllegalStateException("Cannot refresh legacy client world", failure);
        }
    }

    private void refresh()
    {
        final Level next = Minecraft.m_91087_().f_91073_;
        // Identity check: a tick where the level is unchanged, including null to null, does
        // nothing, so binding and the reflective write below run only on a change.
        if (next == current) return;
        try
        {
            // The old world is unloaded before it is unbound, and current is cleared before
            // binding, so a failed bind leaves no stale level recorded.
            if (current != null)
            {
                services.worlds().unloaded(current);
                services.worlds().unbind(current);
            }
            current = null;
            Object oldWorld = null;
            // oldWorld stays null when the client has no level, so the reflective write below
            // clears the legacy client's world.
            if (next != null)
            {
                // The dimension key string, e.g. minecraft:overworld, is read once and translated
                // once to the legacy numeric id that dimensionKey and legacyDimensionId return.
                final var dimension = next.m_46472_().m_135782_().toString();
                final var oldDimension = services.dimensions().legacyId(dimension);
                oldWorld = services.worlds().bind(next, new HostWorldAccess()
                {
                    // Game time at which the player inventory was last copied to the legacy actor;
                    // starting at Long.MIN_VALUE makes the first existingEntity call copy it.
                    private long mirroredInventoryAt = Long.MIN_VALUE;

                    public String dimensionKey() { return dimension; }
                    public int legacyDimensionId() { return oldDimension; }
                    public boolean clientSide() { return true; }
                    public int light(int x, int y, int z)
                    {
                        return next.m_46803_(new BlockPos(x, y, z));
                    }
                    public int height(int x, int z)
                    {
                        return next.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
                    }
                    public int minBuildHeight() { return next.m_141937_(); }
                    public int maxBuildHeight() { return next.m_151558_(); }
                    // True only when both host checks pass for the same position.
                    public boolean loaded(int x, int y, int z)
                    {
                        return next.m_46739_(new BlockPos(x, y, z))
                                && next.m_46805_(new BlockPos(x, y, z));
                    }
                    public boolean canSeeSky(int x, int y, int z)
                    {
                        return next.m_45527_(new BlockPos(x, y, z));
                    }
                    // Traces against block outlines, ignoring fluids and with no entity context; a
                    // miss gives null, otherwise the block position, the side index and the exact
                    // hit point.
                    public HostWorldAccess.Hit rayTrace(double sx, double sy, double sz, double ex, double ey,
                            double ez)
                    {
                        final var from = new Vec3(sx, sy, sz);
                        final var to = new Vec3(ex, ey, ez);
                        final var result = next.m_45547_(new ClipContext(from, to,
                                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, null));
                        if (result.m_6662_() == HitResult.Type.MISS) return null;
                        final var pos = result.m_82425_();
                        return new HostWorldAccess.Hit(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                                result.m_82434_().m_122411_(), result.m_82450_().f_82479_,
                                result.m_82450_().f_82480_, result.m_82450_().f_82481_);
                    }
                    // Answers only for the local player with a matching UUID and only for
                    // statistics the content bridge maps from the original id; anything else gives
                    // null.
                    public Integer statistic(UUID id, String originalId)
                    {
                        final var player = Minecraft.m_91087_().f_91074_;
                        final var content = ModernContentBridge.active();
                        final var stat = content == null ? null
                                : content.statistics().statistic(originalId);
                        return player == null || stat == null
                                || !player.m_20148_().equals(id) ? null
                                : player.m_108630_().m_13015_(stat);
                    }
                    // Empty when the player is not in this level or no content bridge is active.
                    public List<LegacyPlayerBody.Effect> effects(UUID id)
                    {
                        final var player = next.m_46003_(id);
                        final var content = ModernContentBridge.active();
                        return player == null || content == null ? List.of()
                                : content.potions().snapshot(player);
                    }
                    public long gameTime() { return next.m_46467_(); }
                    public void explosionEffect(final double x, final double y,
                            final double z)
                    {
                        next.m_7106_(ParticleTypes.f_123812_,
                                x, y, z, 0, 0, 0);
                    }
                    public void particle(final String name, final double x,
                            final double y, final double z, final double vx,
                            final double vy, final double vz)
                    {
                        LegacyParticles.spawn(next, name, x, y, z, vx, vy, vz);
                    }
                    public List<int[]> legacyTiles(final int chunkX,
                            final int chunkZ)
                    {
                        return LevelWorldBridge.legacyTiles(next, chunkX, chunkZ);
                    }
                    // Only legacy block entities expose their wrapped legacy object; any other or
                    // absent block entity gives null.
                    public Object tileEntity(final int x, final int y, final int z)
                    {
                        final var tile = next.m_7702_(new BlockPos(x, y, z));
                        return tile instanceof LegacyBlockEntity legacy ? legacy.legacy() : null;
                    }
                    // The legacy argument goes unused; the host block entity at the position is
                    // marked changed and asked to refresh its model data.
                    public void markTileDirty(final int x, final int y, final int z,
                            final Object legacy)
                    {
                        if (next.m_7702_(new BlockPos(x, y, z)) instanceof LegacyBlockEntity tile)
                        {
                            tile.m_6596_();
                            tile.requestModelDataUpdate();
                        }
                    }
                    // Reports the position as updated with the same state as old and new and flags
                    // 3, so the block itself stays as it is.
                    public void blockUpdated(final int x, final int y, final int z)
                    {
                        final var pos = new BlockPos(x, y, z);
                        final var state = next.m_8055_(pos);
                        next.m_7260_(pos, state, state, 3);
                    }
                    // Forwards to the original block logic with the legacy world bound to this
                    // level; checked failures are wrapped as unchecked ones.
                    public void blockEvent(final int x, final int y, final int z,
                            final String blockName, final int eventId, final int parameter)
                    {
                        try
                        {
                            services.logic().event(blockName, services.worlds().bound(next),
                                    x, y, z, eventId, parameter);
                        }
                        catch (final Exception failure)
                        {
                            throw new IllegalStateException("Cannot apply original client block event",
                                    failure);
                        }
                    }
                    // Only the local player can be resolved; another UUID, or no player or no
                    // content bridge, gives null. Its name, position, rotation, an abilities flag
                    // and m_6144_ go into a Placer to obtain a client actor.
                    public Object existingEntity(UUID id)
                    {
                        final var player = Minecraft.m_91087_().f_91074_;
                        final var content = ModernContentBridge.active();
                        if (player == null || content == null
                                || !id.equals(player.m_20148_())) return null;
                        try
                        {
                            final var placer = new LegacyTiles.Placer(id,
                                    player.m_7755_().getString(), player.m_20185_(),
                                    player.m_20186_(), player.m_20189_(), player.m_146908_(),
                                    player.m_146909_(), player.m_150110_().f_35937_,
                                    player.m_6144_());
                            final var actor = content.itemUse().clientActor(
                                    services.worlds().bound(next), placer, null);
                            // The inventory is copied at most once per game time value, so several
                            // calls within tick 1200 copy it once; empty host stacks become null
                            // slots. The selected slot is synced on every call.
                            if (mirroredInventoryAt != next.m_46467_())
                            {
                                final var inventory = new ArrayList<LegacyClientData.Stack>();
                                for (final var stack : player.m_150109_().f_35974_)
                                    inventory.add(stack.m_41619_() ? null
                                            : content.containerStack(stack));
                                services.playerInventory().write(actor, inventory);
                                mirroredInventoryAt = next.m_46467_();
                            }
                            services.playerInventory().select(actor, player.m_150109_().f_35977_);
                            return actor;
                        }
                        catch (final Exception failure)
                        {
                            throw new IllegalStateException(
                                    "Cannot mirror client player inventory", failure);
                        }
                    }
                    public long dayTime() { return next.m_46468_(); }
                    // The client side cannot set time, so any caller gets
                    // UnsupportedOperationException.
                    public void setDayTime(long time)
                    {
                        throw new UnsupportedOperationException("Client world cannot change authoritative time");
                    }
                    public boolean powered(int x, int y, int z)
                    {
                        return next.m_276867_(new BlockPos(x, y, z));
                    }
                    // side is the legacy side number, turned into a host Direction by index.
                    public int power(int x, int y, int z, int side)
                    {
                        return next.m_277185_(new BlockPos(x, y, z),
                                Direction.m_122376_(side));
                    }
                    public int difficulty() { return next.m_46791_().m_19028_(); }
                    public int skyDarken() { return next.m_7445_(); }
                    public HostWorldAccess.Food food(UUID id)
                    {
                        final var player = next.m_46003_(id);
                        if (player == null) return null;
                        final var food = player.m_36324_();
                        return new HostWorldAccess.Food(food.m_38702_(), food.m_38722_());
                    }
                    public String biome(int x, int z)
                    {
                        return HostBiomeQueries.key(next, x, z);
                    }
                    // Sounds meant to exclude the local player are dropped here; the legacy id is
                    // translated to a modern one and played on the MASTER source.
                    public void playSound(HostWorldAccess.Sound sound)
                    {
                        if (sound.excludedPlayer() != null
                                && Minecraft.m_91087_().f_91074_ != null
                                && sound.excludedPlayer().equals(
                                        Minecraft.m_91087_().f_91074_.m_20148_()))
                            return;
                        final var id = ResourceLocation.parse(LegacySounds.modernId(sound.id()));
                        next.m_7785_(sound.x(), sound.y(), sound.z(),
                                SoundEvent.m_262824_(id),
                                SoundSource.MASTER,
                                sound.volume(), sound.pitch(), sound.distanceDelay());
                    }
                    // Uses the same local-player exclusion as playSound.
                    public void levelEvent(UUID excludedPlayer, int effect, int x, int y,
                            int z, int data)
                    {
                        if (excludedPlayer != null
                                && Minecraft.m_91087_().f_91074_ != null
                                && excludedPlayer.equals(
                                        Minecraft.m_91087_().f_91074_.m_20148_()))
                            return;
                        next.m_46796_(effect, new BlockPos(x, y, z), data);
                    }
                    // Lookup order: a state the content bridge already knows as opaque, then its
                    // legacy mapping, then a new opaque representation for a state it cannot map.
                    // With no active content bridge only default states are accepted, named by
                    // registry key with metadata 0, and minecraft:grass_block is reported as
                    // minecraft:grass.
                    public HostWorldAccess.Block block(int x, int y, int z)
                    {
                        final var state = next.m_8055_(new BlockPos(x, y, z));
                        final var content = ModernContentBridge.active();
                        if (content != null)
                        {
                            final var known = content.hostRepresentations().knownOpaque(state);
                            if (known != null) return known;
                            try
                            {
                                return content.legacyBlock(state);
                            }
                            catch (final UnmappedLegacyBlockException absent)
                            {
                                return content.hostRepresentations().opaque(state);
                            }
                        }
                        if (!state.equals(state.m_60734_().m_49966_()))
                            throw new UnsupportedOperationException(
                                    "Block state requires a legacy metadata mapping: "
                                            + state);
                        var key = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString();
                        if (key.equals("minecraft:grass_block")) key = "minecraft:grass";
                        return new HostWorldAccess.Block(key, 0);
                    }
                    public boolean setBlock(int x, int y, int z,
                            HostWorldAccess.Block block, int flags)
                    {
                        throw new LegacyClientMutationException(
                                "Client world cannot change authoritative blocks");
                    }
                    // Players whose snapshot comes back null are left out.
                    public List<HostWorldAccess.Entity> players()
                    {
                        return next.m_6907_().stream()
                                .map(player -> HostEntityQueries.snapshot(next, player))
                                .filter(Objects::nonNull).toList();
                    }
                    public List<HostWorldAccess.Entity> entities(double minX,
                            double minY, double minZ, double maxX, double maxY, double maxZ)
                    {
                        return HostEntityQueries.query(next, minX, minY, minZ, maxX, maxY, maxZ);
                    }
                    public HostWorldAccess.Entity entity(UUID id)
                    {
                        final var player = next.m_46003_(id);
                        return player == null ? null : HostEntityQueries.snapshot(next, player);
                    }
                    public boolean originalBlockRayTrace() { return true; }
                });
                current = next;
            }
            // Through the legacy class loader, field_71441_e is set on the object that
            // func_71410_x returns, and LegacyEffects is then bound to the same world, which may
            // be null.
            final var mc = services.loader().loadClass("net.minecraft.client.Minecraft");
            mc.getField("field_71441_e").set(mc.getMethod("func_71410_x").invoke(null), oldWorld);
            LegacyEffects.bind(services, oldWorld);
        }
        catch (final Exception failure)
        {
            throw new IllegalStateException("Cannot bind legacy client world", failure);
        }
    }
}
