/*
 * Connects each server level to the legacy world services. When a level loads, it binds a
 * HostWorldAccess built for that level. When the level unloads, it tears that binding down. On
 * each level tick, it forwards both tick phases and then fires any host-driven random ticks that
 * are due. install creates one bridge and registers its three listeners. The bridge owns a
 * LegacyDimensionHost and a per-level map of pending ticks, which schedule fills and tick drains.
 * The access object answers queries at once but defers most world changes through
 * content.afterCommit, and nearly every access method first checks that it is running on the
 * server thread.
 */
package github.com.gengyoubo.mfcl.content;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyDiagnostics;
import github.com.gengyoubo.mfcl.bridge.LegacyPackets;
import github.com.gengyoubo.mfcl.bridge.LegacySounds;
import github.com.gengyoubo.mfcl.bridge.UnmappedLegacyBlockException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;

/**
 * Lifecycle and {@link HostWorldAccess} for every native original world.
 */
public final class LevelWorldBridge {
    /**
     * Ticket type used only by forceChunk. Tickets are keyed by the caller's UUID and ordered
     * naturally, so adding and removing a ticket for one chunk must pass the same UUID for the
     * removal to match.
     */
    private static final TicketType<UUID> LEGACY_TICKET = TicketType.m_9462_("mfcl_legacy",
            Comparator.naturalOrder());

    /**
     * Shared services root. It supplies the world binder, the block conversions and the
     * afterCommit queue that the access object uses.
     */
    private final ModernContentBridge content;
    /**
     * Handles terrain generation, player transfers and portal state for every level this bridge
     * binds. It is created once per bridge and shared by all the access objects.
     */
    private final LegacyDimensionHost dimensions;
    /** Host-driven random ticks per level, keyed by block position with the game time they are due. */
    private final Map<ServerLevel, Map<BlockPos, Long>> hostTicks =
            new WeakHashMap<>();

    /**
     * Returns coordinates of live legacy block entities in the chunk, or none if the chunk is not loaded.
     */
    public static List<int[]> legacyTiles(Level level, int chunkX, int chunkZ) {
        // An unloaded chunk yields an immutable empty list, and the method does not load the
        // chunk.
        if (!level.m_7232_(chunkX, chunkZ)) {
            return List.of();
        }
        ArrayList<int[]> result = new ArrayList<>();
        // Walks the chunk's block entity map. Only LegacyBlockEntity entries whose m_58901_ flag
        // is clear are reported, each as an {x, y, z} array.
        for (Map.Entry<BlockPos, BlockEntity> entry
                : level.m_6325_(chunkX, chunkZ).m_62954_().entrySet()) {
            if (entry.getValue() instanceof LegacyBlockEntity tile && !tile.m_58901_()) {
                BlockPos pos = entry.getKey();
                result.add(new int[] {pos.m_123341_(), pos.m_123342_(), pos.m_123343_()});
            }
        }
        return result;
    }

    /**
     * Private, so bridges are only made through install, which also registers the listeners.
     */
    private LevelWorldBridge(ModernContentBridge content) {
        this.content = content;
        this.dimensions = new LegacyDimensionHost(content);
    }

    /**
     * Each call creates a new bridge and subscribes its load, unload and tick handlers on the
     * Forge event bus.
     */
    public static void install(ModernContentBridge content) {
        LevelWorldBridge bridge = new LevelWorldBridge(content);
        MinecraftForge.EVENT_BUS.addListener(bridge::load);
        MinecraftForge.EVENT_BUS.addListener(bridge::unload);
        MinecraftForge.EVENT_BUS.addListener(bridge::tick);
    }

    /**
     * Only server levels are bound. The dimension key text is mapped to a legacy numeric id, which
     * the access object later reports from legacyDimensionId. A bind failure is wrapped with the
     * key so the load event fails visibly, and dimensions.loaded runs only after a bind succeeds.
     */
    private void load(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            String key = level.m_46472_().m_135782_().toString();
            int dimension = content.services().dimensions().legacyId(key);
            try {
                content.services().worlds().bind(level, access(level, dimension));
            } catch (Exception error) {
                throw new IllegalStateException("Cannot bind legacy server world " + key, error);
            }
            dimensions.loaded(level);
        }
    }

    /**
     * Teardown runs in this order: the dimension host first, then the legacy world's unloaded
     * callback, then unbinding, then dropping this level's pending host ticks. If unloaded throws,
     * the unbind and the tick cleanup are skipped because the wrapped exception leaves the method.
     */
    private void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            dimensions.unloading(level);
            try {
                content.services().worlds().unloaded(level);
            } catch (Exception failure) {
                throw new IllegalStateException("Cannot unload original world", failure);
            }
            content.services().worlds().unbind(level);
            hostTicks.remove(level);
        }
    }

    /**
     * The legacy world ticks in both phases and is told which one through the boolean (true for
     * START). Host-driven random ticks run only after the END-phase legacy tick.
     */
    private void tick(TickEvent.LevelTickEvent event) {
        if (!(event.level instanceof ServerLevel level)) {
            return;
        }
        try {
            content.services().worlds().tick(level, event.phase == TickEvent.Phase.START);
        } catch (Exception failure) {
            throw new IllegalStateException(
                    "Cannot tick original world " + level.m_46472_().m_135782_(), failure);
        }
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // A missing map means nothing was scheduled for this level since it loaded, or the level
        // has already been unloaded.
        Map<BlockPos, Long> pending = hostTicks.get(level);
        if (pending == null || pending.isEmpty()) {
            return;
        }
        long now = level.m_46467_();
        ArrayList<BlockPos> due = new ArrayList<>();
        // Due entries are removed before any of them is ticked, so each scheduled position fires
        // at most once. A due value equal to the current time counts as due. Example: scheduling
        // at game time 100 with delay 0 stores 101, and that entry fires on the END tick where
        // game time reads 101.
        pending.entrySet().removeIf(entry -> {
            if (entry.getValue() > now) {
                return false;
            }
            due.add(entry.getKey());
            return true;
        });
        // A position that fails the m_46749_ test is skipped but stays removed, so its schedule is
        // dropped rather than retried.
        for (BlockPos pos : due) {
            if (!level.m_46749_(pos)) {
                continue;
            }
            // The state is read again because the block may have changed since scheduling. Only a
            // state that still passes m_60823_ gets the random tick, which uses the level's own
            // random source.
            BlockState state = level.m_8055_(pos);
            if (state.m_60823_()) {
                state.m_222972_(level, pos, level.f_46441_);
            }
        }
    }

    /**
     * Maps an original damage description to a modern damage type, falling back on its flags and attacker
     * when the named type is unknown.
     */
    private static DamageSource damageSource(ServerLevel level, HostWorldAccess.Damage damage,
            net.minecraft.world.entity.Entity direct, net.minecraft.world.entity.Entity attacker) {
        // Known original type names map directly to a fixed modern key. Any other name yields null
        // and falls through to the choices based on flags below.
        ResourceKey<DamageType> key = switch (damage.type()) {
            case "inFire" -> DamageTypes.f_268631_;
            case "onFire" -> DamageTypes.f_268468_;
            case "lava" -> DamageTypes.f_268546_;
            case "inWall" -> DamageTypes.f_268612_;
            case "drown" -> DamageTypes.f_268722_;
            case "starve" -> DamageTypes.f_268441_;
            case "cactus" -> DamageTypes.f_268585_;
            case "fall" -> DamageTypes.f_268671_;
            case "outOfWorld" -> DamageTypes.f_268724_;
            case "wither" -> DamageTypes.f_268493_;
            case "anvil" -> DamageTypes.f_268526_;
            case "fallingBlock" -> DamageTypes.f_268659_;
            case "thorns" -> DamageTypes.f_268440_;
            case "fireball" -> DamageTypes.f_268684_;
            case "arrow" -> DamageTypes.f_268739_;
            case "thrown" -> DamageTypes.f_268425_;
            case "indirectMagic" -> DamageTypes.f_268530_;
            case "magic" -> DamageTypes.f_268515_;
            default -> null;
        };
        // Only a Player attacker counts here; a null attacker is never treated as a player.
        boolean player = attacker instanceof Player;
        // Damage that bypasses armor and is neither explosion nor fire takes the "indirectMagic"
        // key when an attacker exists, and the "magic" key otherwise. Example: type "custom" with
        // bypassArmor set and an attacker present resolves to the same key as "indirectMagic".
        if (key == null && damage.bypassArmor() && !damage.explosion() && !damage.fire()) {
            key = attacker != null ? DamageTypes.f_268530_ : DamageTypes.f_268515_;
        }
        // For an unnamed type the order of precedence is: explosion, then projectile (split by
        // fire), then magic, then fire, then a player attacker, then any living attacker, then a
        // final default. A burning projectile therefore gets the same key as "fireball".
        if (key == null) {
            key = damage.explosion() ? (player ? DamageTypes.f_268448_ : DamageTypes.f_268565_)
                    : damage.projectile() ? (damage.fire() ? DamageTypes.f_268684_ : DamageTypes.f_268425_)
                    : damage.magic() ? (attacker != null ? DamageTypes.f_268530_ : DamageTypes.f_268515_)
                    : damage.fire() ? DamageTypes.f_268468_
                    : player ? DamageTypes.f_268464_
                    : attacker instanceof LivingEntity ? DamageTypes.f_268566_ : DamageTypes.f_268433_;
        }
        // The chosen key is resolved through the level's registry access. direct and attacker may
        // both be null here.
        Holder.Reference<DamageType> type = level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(key);
        return new DamageSource(type, direct, attacker);
    }

    /**
     * Builds the access object for one level. The three tile helpers are created once here and
     * shared by every call on the returned object.
     */
    private HostWorldAccess access(ServerLevel level, int dimension) {
        HostEnergyTiles energyTiles = new HostEnergyTiles(content, level);
        HostSpawnerTiles spawnerTiles = new HostSpawnerTiles(content, level);
        HostInventoryTiles inventoryTiles = new HostInventoryTiles(content, level);
        return new HostWorldAccess() {
            // Guard that nearly every method calls first. It enforces that the legacy world is
            // only touched from the server thread and throws otherwise.
            private void check() {
                if (!level.m_7654_().m_18695_()) {
                    throw new IllegalStateException("Legacy server world requires the server thread");
                }
            }

            @Override
            public String dimensionKey() {
                return level.m_46472_().m_135782_().toString();
            }

            @Override
            public Flight flight(UUID id) {
                // The player lookup covers the whole server, so a player found in a different
                // level is treated as absent and yields null.
                check();
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
                if (player == null || player.m_284548_() != level) {
                    return null;
                }
                return new Flight(player.m_150110_().f_35936_, player.m_150110_().f_35935_);
            }

            @Override
            public void flight(UUID id, Flight flight) {
                check();
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
                if (player == null || player.m_284548_() != level) {
                    return;
                }
                // The player's level is checked again inside the deferred task, because the player
                // may move to another level before the commit runs.
                content.afterCommit(level, () -> {
                    if (player.m_284548_() != level) {
                        return;
                    }
                    var abilities = player.m_150110_();
                    // Flight stays allowed whenever the player's f_35937_ ability or m_5833_
                    // holds, whatever the request says, and flying requires allowed. Example: a
                    // request with allowed=false and flying=true, with neither condition holding,
                    // gives allowed=false and flying=false.
                    boolean allowed = flight.allowed() || abilities.f_35937_ || player.m_5833_();
                    boolean flying = allowed && flight.flying();
                    // Unchanged abilities return early, so m_6885_ is only called when a value
                    // actually changes.
                    if (abilities.f_35936_ == allowed && abilities.f_35935_ == flying) {
                        return;
                    }
                    abilities.f_35936_ = allowed;
                    abilities.f_35935_ = flying;
                    player.m_6885_();
                });
            }

            @Override
            public void broadcastPacket(LegacyPackets.Message packet) {
                check();
                // Recipients come from the same server-wide player list that the flight methods
                // filter by level, so the broadcast is not limited to this level. The list is read
                // when the commit runs.
                content.afterCommit(level, () -> level.m_7654_().m_6846_().m_11314_()
                        .forEach(player -> ScanSyncChannel.sendToPlayer(player, packet)));
            }

            @Override
            public int legacyDimensionId() {
                return dimension;
            }

            @Override
            public boolean clientSide() {
                return false;
            }

            @Override
            public int difficulty() {
                check();
                return level.m_46791_().m_19028_();
            }

            @Override
            public int viewDistance() {
                check();
                return level.m_7654_().m_6846_().m_11312_();
            }

            @Override
            public Food food(UUID id) {
                check();
                // Looks the player up in this level only; an absent player yields null.
                Player player = level.m_46003_(id);
                if (player == null) {
                    return null;
                }
                FoodData food = player.m_36324_();
                return new Food(food.m_38702_(), food.m_38722_());
            }

            @Override
            public void setFood(UUID id, Food value) {
                check();
                Player player = level.m_46003_(id);
                if (player != null) {
                    // Food level and saturation are written together in one deferred task, level
                    // first.
                    content.afterCommit(level, () -> {
                        player.m_36324_().m_38705_(value.level());
                        player.m_36324_().m_38717_(value.saturation());
                    });
                }
            }

            @Override
            public void addExhaustion(UUID id, float amount) {
                check();
                Player player = level.m_46003_(id);
                if (player != null) {
                    // The exhaustion amount is passed through unchanged, once the commit runs.
                    content.afterCommit(level, () -> player.m_36399_(amount));
                }
            }

            @Override
            public String biome(int x, int z) {
                check();
                return HostBiomeQueries.key(level, x, z);
            }

            @Override
            public void setBiome(int x, int z, String key) {
                check();
                // The biome change is deferred, so biome() still returns the old key until the
                // commit runs.
                content.afterCommit(level, () -> HostBiomeQueries.set(level, x, z, key));
            }

            @Override
            public void playSound(Sound sound) {
                check();
                // The legacy sound id is translated and parsed before the task is deferred, so an
                // id that does not parse fails at this call rather than at commit.
                ResourceLocation id = ResourceLocation.parse(LegacySounds.modernId(sound.id()));
                // An excluded UUID that is not found on the server gives null, so no player is
                // excluded.
                ServerPlayer excluded = sound.excludedPlayer() == null ? null
                        : level.m_7654_().m_6846_().m_11259_(sound.excludedPlayer());
                content.afterCommit(level, () -> level.m_6263_(excluded, sound.x(), sound.y(), sound.z(),
                        SoundEvent.m_262824_(id), SoundSource.MASTER, sound.volume(), sound.pitch()));
            }

            @Override
            public long gameTime() {
                check();
                return level.m_46467_();
            }

            @Override
            public void sendPacket(UUID recipient, LegacyPackets.Message message) {
                check();
                // The message is only queued when the recipient is a ServerPlayer in this level;
                // otherwise it is dropped without error.
                Player player = level.m_46003_(recipient);
                if (player instanceof ServerPlayer server) {
                    content.afterCommit(level,
                            () -> ScanSyncChannel.sendToPlayer(server, message));
                }
            }

            @Override
            public void explosionEffect(double x, double y, double z) {
                check();
                // Spawns a single particle with zero spread and zero speed at the given point.
                content.afterCommit(level, () -> level.m_8767_(ParticleTypes.f_123812_,
                        x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D));
            }

            @Override
            public void levelEvent(UUID excluded, int event, int x, int y, int z, int data) {
                check();
                // Uses the same rule for the excluded player as playSound.
                ServerPlayer player = excluded == null ? null : level.m_7654_().m_6846_().m_11259_(excluded);
                content.afterCommit(level, () -> level.m_5898_(player, event, new BlockPos(x, y, z), data));
            }

            @Override
            public List<Entity> entities(double minX, double minY, double minZ,
                    double maxX, double maxY, double maxZ) {
                check();
                return HostEntityQueries.query(level, minX, minY, minZ, maxX, maxY, maxZ);
            }

            @Override
            public List<Attribute> attributes(UUID id) {
                check();
                Player player = level.m_46003_(id);
                // Returns null for an absent player, which callers can tell apart from an empty
                // attribute list.
                return player == null ? null : HostPlayerAttributes.read(player);
            }

            @Override
            public void attributes(UUID id, List<Attribute> before, List<Attribute> after) {
                check();
                Player player = level.m_46003_(id);
                if (player != null) {
                    // Both the before and after lists are handed to HostPlayerAttributes.apply
                    // inside the deferred task.
                    content.afterCommit(level, () -> HostPlayerAttributes.apply(player, before, after));
                }
            }

            @Override
            public Entity entity(UUID id) {
                check();
                var entity = level.m_8791_(id);
                // An entity that fails m_6084_ is reported as null, the same as a missing one.
                return entity == null || !entity.m_6084_() ? null : HostEntityQueries.snapshot(level, entity);
            }

            @Override
            public Sheep sheep(UUID id) {
                check();
                // Yields null when the UUID does not resolve to a sheep in this level.
                return level.m_8791_(id) instanceof net.minecraft.world.entity.animal.Sheep sheep
                        ? new Sheep(sheep.m_29874_().m_41060_(), sheep.m_29875_()) : null;
            }

            @Override
            public void sheared(UUID id, boolean value) {
                check();
                if (level.m_8791_(id) instanceof net.minecraft.world.entity.animal.Sheep sheep) {
                    content.afterCommit(level, () -> sheep.m_29878_(value));
                }
            }

            @Override
            public void forceChunk(UUID id, int x, int z, boolean force) {
                check();
                // The chunk ticket uses radius 2 and the caller's id, and the add or remove
                // happens at commit. Calls for the same chunk therefore take effect in the order
                // they were made.
                ChunkPos pos = new ChunkPos(x, z);
                content.afterCommit(level, () -> {
                    if (force) {
                        level.m_7726_().addRegionTicket(LEGACY_TICKET, pos, 2, id, true);
                    } else {
                        level.m_7726_().removeRegionTicket(LEGACY_TICKET, pos, 2, id, true);
                    }
                });
            }

            @Override
            public byte[] nativeEntityData(UUID id) {
                check();
                var entity = level.m_8791_(id);
                if (entity == null) {
                    return null;
                }
                CompoundTag tag = new CompoundTag();
                // If m_20223_ refuses to write the entity, the result is null. Otherwise the tag
                // is written by NbtIo into a byte array, and an IOException is rethrown unchecked.
                if (!entity.m_20223_(tag)) {
                    return null;
                }
                try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    NbtIo.m_128947_(tag, output);
                    return output.toByteArray();
                } catch (IOException failure) {
                    throw new IllegalStateException("Cannot snapshot native entity", failure);
                }
            }

            @Override
            public String entityData(UUID id) {
                check();
                var entity = level.m_8791_(id);
                // Only a Mob is captured, and only when m_20159_ and m_20160_ are both false and
                // m_5448_ returns null. The result is tag text that restoreEntity parses back with
                // TagParser.
                if (!(entity instanceof Mob mob)
                        || entity.m_20159_() || entity.m_20160_() || mob.m_5448_() != null) {
                    return null;
                }
                CompoundTag tag = new CompoundTag();
                return entity.m_20223_(tag) ? tag.toString() : null;
            }

            @Override
            public void removeEntity(UUID id) {
                check();
                var entity = level.m_8791_(id);
                if (entity != null) {
                    // Removal is deferred, so the entity still resolves through entity() until the
                    // commit runs.
                    content.afterCommit(level, entity::m_146870_);
                }
            }

            @Override
            public boolean restoreEntity(String data, double x, double y, double z, String name) {
                check();
                try {
                    // Parsing and entity construction happen now, and only the join is deferred.
                    CompoundTag tag = TagParser.m_129359_(data);
                    var entity = EntityType.m_20645_(tag, level, result -> result);
                    // The entity is rejected if it is not a Mob, or if its UUID already resolves
                    // in this level at call time.
                    if (!(entity instanceof Mob)
                            || level.m_8791_(entity.m_20148_()) != null) {
                        return false;
                    }
                    // The entity is moved to the target while keeping its rotation; its motion is
                    // replaced with Vec3.f_82478_ and f_19789_ is zeroed.
                    entity.m_7678_(x, y, z, entity.m_146908_(), entity.m_146909_());
                    entity.m_20256_(Vec3.f_82478_);
                    entity.f_19789_ = 0.0F;
                    // The name is set only when it is non-empty and differs from the entity's
                    // current custom name.
                    if (!name.isEmpty() && (entity.m_7770_() == null
                            || !entity.m_7770_().getString().equals(name))) {
                        entity.m_6593_(Component.m_237113_(name));
                    }
                    // Returning true only means the join was queued. If the level rejects the
                    // entity, the commit task throws.
                    content.afterCommit(level, () -> {
                        if (!level.m_7967_(entity)) {
                            throw new IllegalStateException("Captured entity could not join host world");
                        }
                    });
                    return true;
                } catch (CommandSyntaxException failure) {
                    throw new IllegalArgumentException("Invalid captured host entity data", failure);
                }
            }

            @Override
            public void applyMotion(Motion motion) {
                check();
                content.afterCommit(level, () -> HostEntityQueries.apply(level, motion));
            }

            @Override
            public List<Entity> players() {
                check();
                // Players whose snapshot is null are filtered out.
                return level.m_6907_().stream()
                        .map(player -> HostEntityQueries.snapshot(level, player))
                        .filter(Objects::nonNull).toList();
            }

            @Override
            public void explode(double x, double y, double z, float power, boolean fire, boolean breakBlocks) {
                check();
                // The explosion has no source entity. breakBlocks chooses between BLOCK and NONE
                // interaction.
                content.afterCommit(level, () -> level.m_255391_(null, x, y, z, power, fire,
                        breakBlocks ? Level.ExplosionInteraction.BLOCK : Level.ExplosionInteraction.NONE));
            }

            @Override
            public Object existingEntity(UUID id) {
                check();
                var entity = level.m_8791_(id);
                // Only server players resolve to an original player. The actor comes from an open
                // LegacyDeviceMenu when there is one; otherwise a client actor is built from the
                // bound legacy world. That actor feeds the portal state passed to
                // LegacyTilePlayers.prepare.
                if (!(entity instanceof ServerPlayer player)) return null;
                try {
                    Object actor = player.f_36096_ instanceof LegacyDeviceMenu menu ? menu.originalPlayer()
                            : content.itemUse().clientActor(content.services().worlds().bound(level),
                                    ModernContentBridge.placer(player), null);
                    return LegacyTilePlayers.prepare(content, player, dimensions.portalState(actor, player));
                } catch (Exception failure) {
                    throw new IllegalStateException("Cannot resolve original player for entity query", failure);
                }
            }

            @Override
            public void spawnProjectile(Projectile projectile) {
                check();
                // The arrow is configured now and added at commit. An owner is set only if that
                // player is online. Damage is overridden only when it is positive, and a burning
                // projectile gets m_20254_(100).
                var arrow = new Arrow(level, projectile.x(),
                        projectile.y(), projectile.z());
                if (projectile.owner() != null) {
                    ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(projectile.owner());
                    if (owner != null) {
                        arrow.m_5602_(owner);
                    }
                }
                arrow.m_20334_(projectile.motionX(), projectile.motionY(), projectile.motionZ());
                if (projectile.damage() > 0.0D) {
                    arrow.m_36781_(projectile.damage());
                }
                if (projectile.burning()) {
                    arrow.m_20254_(100);
                }
                content.afterCommit(level, () -> level.m_7967_(arrow));
            }

            @Override
            public boolean spawnLegacyEntity(Object entity) {
                check();
                try {
                    // The wrapper is built immediately and only the join is deferred. Any failure
                    // is rethrown with the original class name.
                    LegacyHostedEntity hosted = LegacyHostedEntity.host(content, level, entity);
                    content.afterCommit(level, () -> level.m_7967_(hosted));
                    return true;
                } catch (Exception failure) {
                    throw new IllegalStateException("Cannot host original entity "
                            + entity.getClass().getName(), failure);
                }
            }

            @Override
            public Object hostedLegacyEntity(UUID id) {
                check();
                // Returns null when the entity is not hosted, or when legacyOrNull itself returns
                // null.
                return level.m_8791_(id) instanceof LegacyHostedEntity hosted
                        ? hosted.legacyOrNull() : null;
            }

            @Override
            public boolean damage(Damage damage) {
                check();
                var target = level.m_8791_(damage.target());
                // A missing target, or one failing m_6084_, reports false without building a
                // source.
                if (target == null || !target.m_6084_()) {
                    return false;
                }
                var attacker = damage.attacker() == null ? null : level.m_8791_(damage.attacker());
                // The direct entity defaults to the attacker when no direct id is given. A direct
                // id that does not resolve also falls back to the attacker when the source is
                // built.
                var direct = damage.direct() == null ? attacker : level.m_8791_(damage.direct());
                var source = damageSource(level, damage, direct == null ? attacker : direct, attacker);
                // When m_6673_ accepts the source, the call returns false without queuing. A true
                // result means the damage was queued, and the amount is applied at commit.
                if (target.m_6673_(source)) {
                    return false;
                }
                content.afterCommit(level, () -> target.m_6469_(source, damage.amount()));
                return true;
            }

            @Override
            public void ignite(UUID id, int seconds) {
                check();
                var target = level.m_8791_(id);
                if (target != null) {
                    // The seconds are passed unchanged to m_20254_ at commit.
                    content.afterCommit(level, () -> target.m_20254_(seconds));
                }
            }

            @Override
            public void swing(UUID id) {
                check();
                var entity = level.m_8791_(id);
                if (entity instanceof LivingEntity living) {
                    // Only living entities swing, always with the main hand.
                    content.afterCommit(level,
                            () -> living.m_6674_(InteractionHand.MAIN_HAND));
                }
            }

            @Override
            public boolean canAttackPlayer(UUID attacker, UUID target) {
                check();
                Player source = level.m_46003_(attacker);
                Player victim = level.m_46003_(target);
                // Needs m_129799_ to hold on the server and both players to be present in this
                // level; the result is then decided by source.m_7099_(victim).
                return level.m_7654_().m_129799_() && source != null && victim != null
                        && source.m_7099_(victim);
            }

            @Override
            public void addEffect(UUID id, int potion, int duration, int amplifier, boolean ambient) {
                check();
                // A target that is missing or not living returns silently, before any potion
                // check.
                if (!(level.m_8791_(id) instanceof LivingEntity target)) {
                    return;
                }
                // Only ids 1 through 23 are looked up. Example: potion 24 yields null, logs a
                // diagnostic named "potion 24", and applies nothing.
                MobEffect effect = potion >= 1 && potion <= 23
                        ? MobEffect.m_19453_(potion) : null;
                if (effect == null) {
                    LegacyDiagnostics.missingMapping("potion " + potion,
                            "original potion has no host effect");
                    return;
                }
                // The caller's ambient flag is passed, and the final constructor flag is fixed to
                // true.
                content.afterCommit(level, () -> target.m_7292_(new MobEffectInstance(
                        effect, duration, amplifier, ambient, true)));
            }

            @Override
            public long dayTime() {
                check();
                return level.m_46468_();
            }

            @Override
            public void setDayTime(long time) {
                check();
                // Day time is written at once, not deferred like most mutations.
                level.m_8615_(time);
            }

            @Override
            public boolean powered(int x, int y, int z) {
                check();
                return level.m_276867_(new BlockPos(x, y, z));
            }

            @Override
            public int power(int x, int y, int z, int side) {
                check();
                // The side index is turned into a Direction with m_122376_ before querying.
                return level.m_277185_(new BlockPos(x, y, z), Direction.m_122376_(side));
            }

            @Override
            public boolean loaded(int x, int y, int z) {
                check();
                // A position counts as loaded only when both level checks pass.
                return level.m_46739_(new BlockPos(x, y, z))
                        && level.m_46805_(new BlockPos(x, y, z));
            }

            @Override
            public void updateComparators(int x, int y, int z) {
                check();
                BlockPos pos = new BlockPos(x, y, z);
                net.minecraft.world.level.block.Block block = level.m_8055_(pos).m_60734_();
                // The block is captured at call time, so the comparator update names the block
                // that was present then.
                content.afterCommit(level, () -> level.m_46717_(pos, block));
            }

            @Override
            public void blockEvent(int x, int y, int z, String key, int event, int data) {
                check();
                BlockPos pos = new BlockPos(x, y, z);
                net.minecraft.world.level.block.Block block = level.m_8055_(pos).m_60734_();
                try {
                    // The block currently at the position must have the requested legacy key. A
                    // different or unmapped block makes the call a no-op, so the event never
                    // reaches a block of another kind.
                    if (!content.legacyBlock(level.m_8055_(pos)).legacyKey().equals(key)) {
                        return;
                    }
                } catch (UnmappedLegacyBlockException unmapped) {
                    return;
                }
                // The block was captured before deferral, so the event names it even if the
                // position changes before commit.
                content.afterCommit(level, () -> level.m_7696_(pos, block, event, data));
            }

            @Override
            public void schedule(int x, int y, int z, String key, int delay) {
                check();
                BlockPos pos = new BlockPos(x, y, z);
                try {
                    // Uses the same legacy-key guard as blockEvent; an unmapped block is ignored.
                    if (!content.legacyBlock(level.m_8055_(pos)).legacyKey().equals(key)) {
                        return;
                    }
                } catch (UnmappedLegacyBlockException unmapped) {
                    return;
                }
                BlockState state = level.m_8055_(pos);
                net.minecraft.world.level.block.Block block = state.m_60734_();
                // Randomly ticking blocks without a metadata property get a host-driven random tick instead.
                if (!state.m_61138_(ModernContentBridge.METADATA) && state.m_60823_()) {
                    // Example: delay 0 at game time 500 stores due 501. putIfAbsent keeps an
                    // existing entry, so a second schedule for the same position does not move its
                    // due time.
                    long due = level.m_46467_() + Math.max(1, delay);
                    content.afterCommit(level, () -> hostTicks
                            .computeIfAbsent(level, ignored -> new HashMap<>())
                            .putIfAbsent(pos.m_7949_(), due));
                    return;
                }
                // Otherwise the level's own scheduled tick is used, with the delay floored at 1,
                // so a delay of -3 becomes 1.
                content.afterCommit(level,
                        () -> level.m_186460_(pos, block, Math.max(1, delay)));
            }

            @Override
            public Block block(int x, int y, int z) {
                check();
                // While the dimension host is generating, the terrain for the containing chunk is
                // ensured first. The shift floors, so x = -1 falls in chunk -1.
                if (dimensions.generating()) {
                    dimensions.terrain(level, x >> 4, z >> 4);
                }
                BlockState state = level.m_8055_(new BlockPos(x, y, z));
                // Resolution order is a known opaque representation, then the mapped legacy block,
                // then a new opaque representation. An unmapped state therefore never throws here.
                Block known = content.hostRepresentations().knownOpaque(state);
                if (known != null) {
                    return known;
                }
                try {
                    return content.legacyBlock(state);
                } catch (UnmappedLegacyBlockException absent) {
                    return content.hostRepresentations().opaque(state);
                }
            }

            @Override
            public boolean setBlock(int x, int y, int z, Block block, int flags) {
                check();
                // Terrain for the chunk is ensured on every write. beforeMutation runs before the
                // conversion, and the block is then written immediately with the caller's flags.
                dimensions.terrain(level, x >> 4, z >> 4);
                BlockPos pos = new BlockPos(x, y, z);
                content.beforeMutation(level, pos);
                BlockState state;
                try {
                    state = content.modernBlock(block);
                } catch (UnsupportedOperationException unsupported) {
                    // The dimension host decides whether an unconvertible block is skipped, which
                    // returns false, or rethrown.
                    if (dimensions.skipUnsupported(block, unsupported)) {
                        return false;
                    }
                    throw unsupported;
                }
                return level.m_7731_(pos, state, flags);
            }

            @Override
            public boolean canPlaceBlock(Block block, int x, int y, int z) {
                check();
                // A block registered under the legacy key is used through its default state;
                // otherwise the legacy block is converted.
                net.minecraft.world.level.block.Block candidate =
                        (net.minecraft.world.level.block.Block) content.blocks().get(block.legacyKey());
                BlockState state = candidate == null
                        ? content.modernBlock(block) : candidate.m_49966_();
                // Placement needs the m_46739_ check and the m_45752_ test with the m_82749_
                // collision context.
                return level.m_46739_(new BlockPos(x, y, z))
                        && level.m_45752_(state, new BlockPos(x, y, z),
                                CollisionContext.m_82749_());
            }

            @Override
            public Hit rayTrace(double sx, double sy, double sz,
                    double ex, double ey, double ez) {
                check();
                Vec3 from = new Vec3(sx, sy, sz);
                Vec3 to = new Vec3(ex, ey, ez);
                // The ray uses outline shapes, ignores fluids and has no entity. A miss returns
                // null. Hit carries the block position, the face index from m_122411_ and the
                // exact hit location.
                BlockHitResult result = level.m_45547_(new ClipContext(from, to,
                        ClipContext.Block.OUTLINE,
                        ClipContext.Fluid.NONE, null));
                if (result.m_6662_() == HitResult.Type.MISS) {
                    return null;
                }
                BlockPos pos = result.m_82425_();
                return new Hit(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                        result.m_82434_().m_122411_(), result.m_82450_().f_82479_,
                        result.m_82450_().f_82480_, result.m_82450_().f_82481_);
            }

            @Override
            public boolean originalBlockRayTrace() {
                check();
                // Always reports true for this host.
                return true;
            }

            @Override
            public List<int[]> legacyTiles(int chunkX, int chunkZ) {
                check();
                return LevelWorldBridge.legacyTiles(level, chunkX, chunkZ);
            }

            @Override
            public byte[] nativeTileData(int x, int y, int z) {
                check();
                BlockPos pos = new BlockPos(x, y, z);
                // Returns null for an unloaded position, a missing tile, a tile flagged by
                // m_58901_, or a LegacyBlockEntity. Any other tile is serialized through m_187480_
                // into NBT bytes.
                if (!level.m_46805_(pos)) return null;
                var tile = level.m_7702_(pos);
                if (tile == null || tile.m_58901_() || tile instanceof LegacyBlockEntity) return null;
                try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    NbtIo.m_128947_(tile.m_187480_(), output);
                    return output.toByteArray();
                } catch (IOException failure) {
                    throw new IllegalStateException("Cannot snapshot native block entity", failure);
                }
            }

            @Override
            public Object tileEntity(int x, int y, int z) {
                check();
                BlockPos pos = new BlockPos(x, y, z);
                if (!level.m_46805_(pos)) {
                    return null;
                }
                // beforeMutation is reported before any tile object is handed out, and only for
                // loaded positions.
                content.beforeMutation(level, pos);
                var tile = level.m_7702_(pos);
                if (tile == null) {
                    return null;
                }
                // Lookup order: legacy envelope, spawner, energy tile, then inventory tile. A
                // position none of them recognise yields null from the inventory lookup.
                if (tile instanceof LegacyBlockEntity legacy) {
                    return legacy.legacy();
                }
                if (tile instanceof SpawnerBlockEntity spawner) {
                    return spawnerTiles.find(spawner);
                }
                Object energy = energyTiles.find(pos);
                return energy != null ? energy : inventoryTiles.find(pos);
            }

            @Override
            public void setTileEntity(int x, int y, int z, Object old) {
                check();
                var tile = level.m_7702_(new BlockPos(x, y, z));
                // Replacement needs an existing legacy envelope. The new object is swapped in and
                // synchronized immediately, not at commit.
                if (!(tile instanceof LegacyBlockEntity legacy)) {
                    throw new UnsupportedOperationException(
                            "No legacy tile envelope at requested position");
                }
                legacy.replace(old);
                legacy.synchronize();
            }

            @Override
            public void spawnerType(int x, int y, int z, Object logic, String entity) {
                check();
                // Delegates to the shared spawner helper for this level.
                spawnerTiles.type(new BlockPos(x, y, z), logic, entity);
            }

            @Override
            public void removeTileEntity(int x, int y, int z) {
                check();
                // Removal happens immediately.
                level.m_46747_(new BlockPos(x, y, z));
            }

            @Override
            public void markTileDirty(int x, int y, int z, Object old) {
                check();
                var tile = level.m_7702_(new BlockPos(x, y, z));
                // The old object must belong to the tile at the position. A spawner that does not
                // own it falls through to the legacy check and ends in the identity-mismatch
                // exception.
                if (tile instanceof SpawnerBlockEntity spawner
                        && spawnerTiles.owns(spawner, old)) {
                    spawner.m_6596_();
                    return;
                }
                if (tile instanceof LegacyBlockEntity legacy && legacy.owns(old)) {
                    legacy.markLegacyDirty();
                } else {
                    throw new IllegalStateException("Legacy tile identity mismatch");
                }
            }

            @Override
            public int light(int x, int y, int z) {
                check();
                return level.m_46803_(new BlockPos(x, y, z));
            }

            @Override
            public int height(int x, int z) {
                check();
                // Height is read from the MOTION_BLOCKING heightmap.
                return level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                        x, z);
            }

            @Override
            public boolean canSeeSky(int x, int y, int z) {
                check();
                return level.m_45527_(new BlockPos(x, y, z));
            }

            @Override
            public void neighborsChanged(int x, int y, int z) {
                check();
                BlockPos pos = new BlockPos(x, y, z);
                net.minecraft.world.level.block.Block block = level.m_8055_(pos).m_60734_();
                content.afterCommit(level, () -> level.m_46672_(pos, block));
            }

            @Override
            public long seed() {
                // Neither seed nor the save directory goes through check() first.
                return level.m_7328_();
            }

            @Override
            public File legacySaveDirectory() {
                return LegacyDimensionHost.saveDirectory(level);
            }

            @Override
            public void transferPlayer(Transfer transfer) {
                check();
                // The transfer is queued on the dimension host only once the commit runs.
                content.afterCommit(level, () -> dimensions.queue(transfer));
            }

            @Override
            public void portalCooldown(UUID id, int ticks) {
                check();
                // The lookup covers the whole server and, unlike the flight methods, is not
                // filtered by level. The cooldown is set at commit.
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
                if (player != null) {
                    content.afterCommit(level, () -> player.m_287199_(ticks));
                }
            }

            @Override
            public int portalCooldown(UUID id) {
                check();
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
                // An unknown player reports a cooldown of 0.
                return player == null ? 0 : player.m_287157_();
            }

            @Override
            public int[] findBlock(String legacyKey, int x, int y, int z, int radius) {
                check();
                // Both findBlock overloads delegate to the dimension host with this level.
                return dimensions.findBlock(level, legacyKey, x, y, z, radius);
            }

            @Override
            public int[] findBlock(String legacyKey, int mask, int metadata, int x, int y, int z, int radius) {
                check();
                return dimensions.findBlock(level, legacyKey, mask, metadata, x, y, z, radius);
            }

            @Override
            public void blockUpdated(int x, int y, int z) {
                check();
                BlockPos pos = new BlockPos(x, y, z);
                BlockState state = level.m_8055_(pos);
                // A legacy tile is only marked dirty. Any other block gets m_7260_ with the same
                // state as both old and new, and flag 3.
                if (level.m_7702_(pos) instanceof LegacyBlockEntity tile) {
                    tile.markLegacyDirty();
                } else {
                    level.m_7260_(pos, state, state, 3);
                }
            }
        };
    }
}
