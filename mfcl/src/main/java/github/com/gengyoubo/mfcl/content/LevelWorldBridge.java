/*
 * Connects each loaded server level to the legacy world services by building a HostWorldAccess
 * adapter for it, and tears that binding down when the level unloads. install registers load,
 * unload and tick listeners on one bridge instance. load binds the adapter and then notifies the
 * dimension host. tick forwards both tick phases to the bound legacy world, and at the end phase
 * fires any host block ticks that are due. The adapter reads host state at once but hands most
 * world changes to content.afterCommit, while setBlock, setDayTime, tile replacement and a few
 * others act immediately; most adapter methods first call check(), which throws off the server
 * thread.
 */
package github.com.gengyoubo.mfcl.content;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyDiagnostics;
import github.com.gengyoubo.mfcl.bridge.LegacyPackets;
import github.com.gengyoubo.mfcl.bridge.LegacyPlayerBody;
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
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LeavesBlock;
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

/** Binds a {@link HostWorldAccess} to each Forge server level when it is loaded. */
public final class LevelWorldBridge {
    /**
     * Ticket type shared by every bridged level. Tickets carry the requesting UUID, ordered by its
     * natural order, so forceChunk's add and remove calls pair up by id and position.
     */
    private static final TicketType<UUID> LEGACY_TICKET =
            TicketType.m_9462_("mfcl_legacy", Comparator.naturalOrder());
    /**
     * Source of services, block and potion mappings, and the afterCommit queue used throughout the
     * adapter.
     */
    private final ModernContentBridge content;
    /**
     * Built from the same content; it is told about level loads and unloads and is asked for
     * terrain, portal state, transfers and block searches.
     */
    private final LegacyDimensionHost dimensions;
    /**
     * Pending host block ticks for each level, as position to due game time. WeakHashMap keys do
     * not pin a level object, and unload also removes the entry explicitly.
     */
    private final Map<ServerLevel, Map<BlockPos, Long>> hostTicks = new WeakHashMap<>();
    /**
     * Only install creates instances, so every listener and adapter from one install shares this
     * hostTicks map and dimension host.
     */
    private LevelWorldBridge(ModernContentBridge content) {
        this.content = content;
        dimensions = new LegacyDimensionHost(content);
    }

    /** Lists the positions of live legacy block entities in a loaded chunk without invoking legacy code. */
    public static List<int[]> legacyTiles(Level level, int x, int z) {
        // When this guard fails, an immutable empty list is returned, so callers must not add to
        // the result.
        if (!level.m_7232_(x, z)) return List.of();
        ArrayList<int[]> result = new ArrayList<>();
        // Only LegacyBlockEntity instances whose m_58901_() is false are kept. Each kept position
        // becomes a three-element array {x, y, z}, in the map's iteration order.
        for (var entry : level.m_6325_(x, z).m_62954_().entrySet())
            if (entry.getValue() instanceof LegacyBlockEntity tile && !tile.m_58901_())
                result.add(new int[] {entry.getKey().m_123341_(), entry.getKey().m_123342_(), entry.getKey().m_123343_()});
        return result;
    }

    /**
     * Each call creates a fresh bridge with its own hostTicks and dimension host and adds three
     * more listeners, so it is meant to run once per content bridge.
     */
    public static void install(ModernContentBridge content) {
        LevelWorldBridge bridge = new LevelWorldBridge(content);
        MinecraftForge.EVENT_BUS.addListener(bridge::load);
        MinecraftForge.EVENT_BUS.addListener(bridge::unload);
        MinecraftForge.EVENT_BUS.addListener(bridge::tick);
    }

    /**
     * Client-side levels are ignored. The dimension key string is mapped to a legacy dimension id
     * before the adapter is built, so the adapter carries that id for the rest of the binding.
     */
    private void load(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        String key = level.m_46472_().m_135782_().toString();
        int legacyId = content.services().dimensions().legacyId(key);
        // Any bind failure is rethrown as IllegalStateException naming the dimension key, which
        // also skips the dimension host notification below.
        try {
            content.services().worlds().bind(level, access(level, legacyId));
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot bind legacy server world " + key, ex);
        }
        // Runs only after bind has returned normally.
        dimensions.loaded(level);
    }

    /**
     * The dimension host is told first, even for a level that was never bound; the early return
     * then skips levels with no binding.
     */
    private void unload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        dimensions.unloading(level);
        if (content.services().worlds().findBound(level) == null) return;
        // unloaded runs while the binding still exists. If it throws, unbind and the hostTicks
        // removal below are skipped and the binding stays in place.
        try {
            content.services().worlds().unloaded(level);
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot unload original world", ex);
        }
        content.services().worlds().unbind(level);
        // Pending host ticks for the level are dropped, not saved or carried over.
        hostTicks.remove(level);
    }

    /**
     * Both phases go to the legacy world with a flag that is true only for START. Host block ticks
     * are then processed only after the END phase.
     */
    private void tick(TickEvent.LevelTickEvent event) {
        if (!(event.level instanceof ServerLevel level)) return;
        try {
            content.services().worlds().tick(level, event.phase == TickEvent.Phase.START);
        } catch (Exception ex) {
            throw new IllegalStateException(
                    "Cannot tick original world " + level.m_46472_().m_135782_(), ex);
        }
        if (event.phase != TickEvent.Phase.END) return;
        Map<BlockPos, Long> pending = hostTicks.get(level);
        if (pending == null || pending.isEmpty()) return;
        // Entries with due time <= now are removed during the scan and collected. For example, a
        // tick scheduled at game time 100 with delay 5 is due at 105: it stays at now = 104 and
        // fires at now = 105.
        long now = level.m_46467_();
        ArrayList<BlockPos> due = new ArrayList<>();
        pending.entrySet().removeIf(entry -> {
            if (entry.getValue() > now) return false;
            due.add(entry.getKey());
            return true;
        });
        // Firing happens after the scan, so anything a fired tick adds to pending does not disturb
        // the removeIf iteration.
        for (BlockPos pos : due) {
            // Positions skipped here were already removed from pending, so their tick is lost, not
            // retried.
            if (!level.m_46749_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            // The state is re-read and must still pass m_60823_(), the same test schedule used
            // when choosing this path; the level's own random source is passed in.
            if (state.m_60823_()) state.m_222972_(level, pos, level.f_46441_);
        }
    }

    /**
     * Maps a legacy damage record to a host DamageSource. A known type name picks its key
     * directly; otherwise the flags decide. For example, an unnamed type with projectile and fire
     * set gets the key used for "fireball", and with neither explosion, projectile, magic nor fire
     * set, a LivingEntity attacker that is not a Player gets f_268566_.
     */
    private static DamageSource damageSource(ServerLevel level, HostWorldAccess.Damage damage,
            net.minecraft.world.entity.Entity direct, net.minecraft.world.entity.Entity attacker) {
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
        // The player flag matters only for the explosion branch and the plain attack branch of the
        // chain below.
        boolean player = attacker instanceof Player;
        // Armor-bypassing damage that is neither explosion nor fire becomes the "indirectMagic"
        // key when there is an attacker, otherwise the "magic" key; this is checked before the
        // projectile flag.
        if (key == null && damage.bypassArmor() && !damage.explosion() && !damage.fire())
            key = attacker != null ? DamageTypes.f_268530_ : DamageTypes.f_268515_;
        if (key == null) key = damage.explosion() ? player ? DamageTypes.f_268448_ : DamageTypes.f_268565_
                : damage.projectile() ? damage.fire() ? DamageTypes.f_268684_ : DamageTypes.f_268425_
                : damage.magic() ? attacker != null ? DamageTypes.f_268530_ : DamageTypes.f_268515_
                : damage.fire() ? DamageTypes.f_268468_
                : player ? DamageTypes.f_268464_
                : attacker instanceof LivingEntity ? DamageTypes.f_268566_ : DamageTypes.f_268433_;
        // The chosen key is looked up in the level's registry access, so the source uses this
        // level's damage type holder.
        Holder.Reference<DamageType> type = level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(key);
        return new DamageSource(type, direct, attacker);
    }

    /**
     * Called once per bind; the three tile helpers are created here and shared by every call on
     * the returned adapter.
     */
    private HostWorldAccess access(ServerLevel level, int legacyDimension) {
        HostEnergyTiles energyTiles = new HostEnergyTiles(content, level);
        HostSpawnerTiles spawnerTiles = new HostSpawnerTiles(content, level);
        HostInventoryTiles inventoryTiles = new HostInventoryTiles(content, level);
        return new HostWorldAccess() {
            // Guards all methods that touch live level state; dimensionKey, dimensionWorld,
            // legacyDimensionId, clientSide, seed and legacySaveDirectory skip it.
            private void check() {
                if (!level.m_7654_().m_18695_())
                    throw new IllegalStateException("Legacy server world requires the server thread");
            }

            @Override
            public String dimensionKey() {
                return level.m_46472_().m_135782_().toString();
            }

            @Override
            public boolean dimensionWorld() {
                // True only when the server's lookup for this level's dimension key returns this
                // exact instance (identity compare, not equals).
                return level.m_7654_().m_129880_(level.m_46472_()) == level;
            }

            @Override
            public HostWorldAccess.Flight flight(UUID id) {
                // Returns null when the player is unknown or in a different level; otherwise both
                // ability flags are copied into the record.
                check();
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
                if (player == null || player.m_284548_() != level) return null;
                return new HostWorldAccess.Flight(player.m_150110_().f_35936_, player.m_150110_().f_35935_);
            }

            @Override
            public void flight(UUID id, HostWorldAccess.Flight flight) {
                check();
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
                if (player == null || player.m_284548_() != level) return;
                content.afterCommit(level, () -> {
                    if (player.m_284548_() != level) return;
                    var abilities = player.m_150110_();
                    // allowed stays true whenever f_35937_ or m_5833_() holds, whatever was
                    // requested, and flying is kept only when allowed. For example, a request of
                    // (false, true) under neither condition gives (false, false).
                    boolean allowed = flight.allowed() || abilities.f_35937_ || player.m_5833_();
                    boolean flying = allowed && flight.flying();
                    // When both flags already match, m_6885_ is not called.
                    if (abilities.f_35936_ == allowed && abilities.f_35935_ == flying) return;
                    abilities.f_35936_ = allowed;
                    abilities.f_35935_ = flying;
                    player.m_6885_();
                });
            }

            @Override
            public void broadcastPacket(LegacyPackets.Message packet) {
                // At commit, each player in the list reached through the server gets one send;
                // this is not limited to players in this level.
                check();
                content.afterCommit(level, () -> level.m_7654_().m_6846_().m_11314_()
                        .forEach(player -> ScanSyncChannel.sendToPlayer(player, packet)));
            }

            @Override
            public int legacyDimensionId() {
                return legacyDimension;
            }

            @Override
            public boolean clientSide() {
                return false;
            }

            @Override
            public int difficulty() {
                check();
                // Returns the numeric value of the level's difficulty.
                return level.m_46791_().m_19028_();
            }

            @Override
            public int viewDistance() {
                check();
                return level.m_7654_().m_6846_().m_11312_();
            }

            @Override
            public HostWorldAccess.Food food(UUID id) {
                check();
                // The player lookup is limited to this level; null means there is no such player
                // here.
                Player player = level.m_46003_(id);
                if (player == null) return null;
                FoodData food = player.m_36324_();
                return new HostWorldAccess.Food(food.m_38702_(), food.m_38722_());
            }

            @Override
            public void setFood(UUID id, HostWorldAccess.Food value) {
                check();
                Player player = level.m_46003_(id);
                // Food level and saturation are both set inside one deferred action; nothing
                // happens for an absent player.
                if (player != null) content.afterCommit(level, () -> {
                    player.m_36324_().m_38705_(value.level());
                    player.m_36324_().m_38717_(value.saturation());
                });
            }

            @Override
            public void addExhaustion(UUID id, float amount) {
                check();
                Player player = level.m_46003_(id);
                // The exhaustion amount is added at commit; calls for absent players are dropped.
                if (player != null) content.afterCommit(level, () -> player.m_36399_(amount));
            }

            @Override
            public String biome(int x, int z) {
                check();
                return HostBiomeQueries.key(level, x, z);
            }

            @Override
            public void setBiome(int x, int z, String key) {
                check();
                // The biome write is deferred, while biome() above reads immediately, so a read
                // right after setBiome sees the old key.
                content.afterCommit(level, () -> HostBiomeQueries.set(level, x, z, key));
            }

            @Override
            public void playSound(HostWorldAccess.Sound sound) {
                check();
                // The legacy id is translated and parsed before deferral, so an id the parser
                // rejects fails in the caller rather than at commit.
                ResourceLocation id = ResourceLocation.parse(LegacySounds.modernId(sound.id()));
                // A null excluded UUID, or one with no online player, leaves nobody excluded; the
                // category is always MASTER.
                ServerPlayer excluded = sound.excludedPlayer() == null ? null : level.m_7654_().m_6846_()
                        .m_11259_(sound.excludedPlayer());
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
                Player player = level.m_46003_(recipient);
                if (player instanceof ServerPlayer server) content.afterCommit(level,
                        () -> ScanSyncChannel.sendToPlayer(server, message));
            }

            @Override
            public void explosionEffect(double x, double y, double z) {
                check();
                // One particle at the point, with zero offsets and zero speed.
                content.afterCommit(level, () -> level.m_8767_(ParticleTypes.f_123812_, x, y, z, 1, 0, 0, 0, 0));
            }

            @Override
            public void levelEvent(UUID excluded, int event, int x, int y, int z, int data) {
                check();
                // The excluded player is resolved server-wide now; the event and data values pass
                // through unchanged.
                ServerPlayer player = excluded == null ? null : level.m_7654_().m_6846_()
                        .m_11259_(excluded);
                content.afterCommit(level, () -> level.m_5898_(player, event, new BlockPos(x, y, z), data));
            }

            @Override
            public List<HostWorldAccess.Entity> entities(double a, double b, double c, double d, double e, double f) {
                check();
                // The six bounds are passed through unchanged; their order is whatever
                // HostEntityQueries.query expects.
                return HostEntityQueries.query(level, a, b, c, d, e, f);
            }
            @Override public List<HostWorldAccess.Attribute> attributes(UUID id) {
                check(); var p = level.m_46003_(id);
                // Null signals a player not in this level, which differs from an empty attribute
                // list.
                return p == null ? null : HostPlayerAttributes.read(p);
            }
            @Override public void attributes(UUID id, List<HostWorldAccess.Attribute> before,
                    List<HostWorldAccess.Attribute> after) {
                check(); var p = level.m_46003_(id);
                // Both the before and after lists go to apply at commit.
                if (p != null) content.afterCommit(level, () -> HostPlayerAttributes.apply(p, before, after));
            }

            @Override
            public HostWorldAccess.Entity entity(UUID id) {
                check();
                net.minecraft.world.entity.Entity entity = level.m_8791_(id);
                // Missing entities and entities whose m_6084_() is false both give null.
                return entity == null || !entity.m_6084_() ? null : HostEntityQueries.snapshot(level, entity);
            }

            @Override
            public HostWorldAccess.Sheep sheep(UUID id) {
                check();
                // Returns null for any entity that is not a host sheep, including unknown ids.
                return level.m_8791_(id) instanceof net.minecraft.world.entity.animal.Sheep sheep
                        ? new HostWorldAccess.Sheep(sheep.m_29874_().m_41060_(), sheep.m_29875_())
                        : null;
            }

            @Override
            public void sheared(UUID id, boolean value) {
                check();
                if (level.m_8791_(id) instanceof net.minecraft.world.entity.animal.Sheep sheep)
                    content.afterCommit(level, () -> sheep.m_29878_(value));
            }

            @Override
            public void forceChunk(UUID id, int x, int z, boolean force) {
                // force=false removes only the ticket previously added under the same id and
                // chunk, with the same ticket type and value 2.
                check(); ChunkPos pos = new ChunkPos(x, z);
                content.afterCommit(level, () -> {
                    if (force) level.m_7726_().addRegionTicket(LEGACY_TICKET, pos, 2, id, true);
                    else level.m_7726_().removeRegionTicket(LEGACY_TICKET, pos, 2, id, true);
                });
            }

            @Override
            public byte[] nativeEntityData(UUID id) {
                check();
                net.minecraft.world.entity.Entity entity = level.m_8791_(id);
                if (entity == null) return null;
                CompoundTag tag = new CompoundTag();
                if (!entity.m_20223_(tag)) return null;
                try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    NbtIo.m_128947_(tag, output); return output.toByteArray();
                } catch (IOException ex) { throw new IllegalStateException("Cannot snapshot native entity", ex); }
            }

            @Override
            public String entityData(UUID id) {
                check();
                net.minecraft.world.entity.Entity entity = level.m_8791_(id);
                if (!(entity instanceof Mob mob) || entity.m_20159_() || entity.m_20160_()
                        || mob.m_5448_() != null) return null;
                CompoundTag tag = new CompoundTag();
                return entity.m_20223_(tag) ? tag.toString() : null;
            }

            @Override
            public void removeEntity(UUID id) {
                check();
                net.minecraft.world.entity.Entity entity = level.m_8791_(id);
                // The entity is resolved now but removed at commit; a missing id does nothing.
                if (entity != null) content.afterCommit(level, entity::m_146870_);
            }

            @Override
            public boolean restoreEntity(String data, double x, double y, double z, String name) {
                check();
                try {
                    CompoundTag tag = TagParser.m_129359_(data);
                    net.minecraft.world.entity.Entity entity = EntityType.m_20645_(tag, level, e -> e);
                    if (!(entity instanceof Mob) || level.m_8791_(entity.m_20148_()) != null) return false;
                    // The position is replaced while the stored rotation is kept, motion is zeroed
                    // and f_19789_ is reset to 0 before joining.
                    entity.m_7678_(x, y, z, entity.m_146908_(), entity.m_146909_());
                    entity.m_20256_(Vec3.f_82478_);
                    entity.f_19789_ = 0;
                    if (!name.isEmpty() && (entity.m_7770_() == null
                            || !entity.m_7770_().getString().equals(name)))
                        entity.m_6593_(Component.m_237113_(name));
                    // Joining happens at commit, so a join failure throws there after this method
                    // has already returned true.
                    content.afterCommit(level, () -> {
                        if (!level.m_7967_(entity))
                            throw new IllegalStateException("Captured entity could not join host world");
                    });
                    return true;
                } catch (CommandSyntaxException ex) {
                    throw new IllegalArgumentException("Invalid captured host entity data", ex);
                }
            }

            @Override
            public void applyMotion(HostWorldAccess.Motion motion) {
                check();
                content.afterCommit(level, () -> HostEntityQueries.apply(level, motion));
            }

            @Override
            public void droppedItem(UUID id, LegacyClientData.Stack stack) {
                check();
                content.afterCommit(level, () -> {
                    net.minecraft.world.entity.Entity found = level.m_8791_(id);
                    if (!(found instanceof ItemEntity drop) || drop.m_213877_()) return;
                    // The item is looked up again at commit. A null stack removes it; otherwise
                    // its current stack is rewritten through applyTo.
                    if (stack == null) drop.m_146870_();
                    else drop.m_32045_(content.applyTo(drop.m_32055_(), stack));
                });
            }

            @Override
            public List<HostWorldAccess.Entity> players() {
                check();
                // Players whose snapshot comes back null are left out of the list.
                return level.m_6907_().stream().map(player -> HostEntityQueries.snapshot(level, player))
                        .filter(Objects::nonNull).toList();
            }

            @Override
            public void explode(double x, double y, double z, float power, boolean fire, boolean breakBlocks) {
                check();
                // No source entity is given; breakBlocks chooses BLOCK or NONE interaction.
                content.afterCommit(level, () -> level.m_255391_(null, x, y, z, power, fire,
                        breakBlocks ? net.minecraft.world.level.Level.ExplosionInteraction.BLOCK
                                : net.minecraft.world.level.Level.ExplosionInteraction.NONE));
            }

            @Override
            public Object existingEntity(UUID id) {
                check();
                net.minecraft.world.entity.Entity entity = level.m_8791_(id);
                if (!(entity instanceof ServerPlayer player)) return null;
                try {
                    Object actor = player.f_36096_ instanceof LegacyDeviceMenu menu
                            ? menu.originalPlayer()
                            : content.itemUse().clientActor(content.services().worlds().bound(level),
                            ModernContentBridge.placer(player), null);
                    return LegacyTilePlayers.prepare(content, player, dimensions.portalState(actor, player));
                } catch (Exception ex) {
                    throw new IllegalStateException("Cannot resolve original player for entity query", ex);
                }
            }

            @Override
            public void spawnProjectile(HostWorldAccess.Projectile projectile) {
                check();
                // The arrow is built now and added at commit. The owner is set only if that player
                // is online, damage only when positive, and burning passes 100 to the same method
                // ignite passes seconds to.
                Arrow arrow = new Arrow(level, projectile.x(), projectile.y(), projectile.z());
                if (projectile.owner() != null) {
                    ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(projectile.owner());
                    if (owner != null) arrow.m_5602_(owner);
                }
                arrow.m_20334_(projectile.motionX(), projectile.motionY(), projectile.motionZ());
                if (projectile.damage() > 0) arrow.m_36781_(projectile.damage());
                if (projectile.burning()) arrow.m_20254_(100);
                content.afterCommit(level, () -> level.m_7967_(arrow));
            }

            @Override
            public boolean spawnLegacyEntity(Object entity) {
                check();
                try {
                    if (content.services().loader().loadClass("net.minecraft.entity.item.EntityItem")
                            .isInstance(entity)) {
                        ItemEntity drop = LegacyItemDrops.create(content, level, entity);
                        if (drop != null) content.afterCommit(level, () -> level.m_7967_(drop));
                        return drop != null;
                    }
                } catch (Exception ex) {
                    throw new IllegalStateException("Cannot translate original dropped item", ex);
                }
                try {
                    if (content.entityHosts() != null) {
                        net.minecraft.world.entity.Entity hosted =
                                content.entityHosts().create(level, entity);
                        if (hosted != null) {
                            content.afterCommit(level, () -> level.m_7967_(hosted));
                            return true;
                        }
                    }
                    if (content.villagers().spawn(entity, level)) return true;
                    LegacyHostedEntity hosted = LegacyHostedEntity.host(content, level, entity);
                    content.afterCommit(level, () -> level.m_7967_(hosted));
                    return true;
                } catch (Exception ex) {
                    throw new IllegalStateException("Cannot host original entity "
                            + entity.getClass().getName(), ex);
                }
            }

            @Override
            public Object hostedLegacyEntity(UUID id) {
                check();
                net.minecraft.world.entity.Entity entity = level.m_8791_(id);
                // A LegacyHostedEntity yields its wrapped object; other entities go through
                // entityHosts, and with no entityHosts the result is null.
                return entity instanceof LegacyHostedEntity hosted ? hosted.legacyOrNull()
                        : content.entityHosts() == null ? null : content.entityHosts().raw(entity);
            }

            @Override
            public void legacyEntityState(UUID id, byte state) {
                check();
                net.minecraft.world.entity.Entity entity = level.m_8791_(id);
                // Only hosted legacy entities get the state byte, delivered at commit.
                if (entity instanceof LegacyHostedEntity)
                    content.afterCommit(level, () -> level.m_7605_(entity, state));
            }

            @Override
            public boolean damage(HostWorldAccess.Damage damage) {
                check();
                net.minecraft.world.entity.Entity target = level.m_8791_(damage.target());
                if (target == null || !target.m_6084_()) return false;
                net.minecraft.world.entity.Entity attacker = damage.attacker() == null ? null :
                        level.m_8791_(damage.attacker());
                net.minecraft.world.entity.Entity direct = damage.direct() == null ? attacker :
                        level.m_8791_(damage.direct());
                DamageSource source = LevelWorldBridge.damageSource(level, damage,
                        direct == null ? attacker : direct, attacker);
                if (target.m_6673_(source)) return false;
                content.afterCommit(level, () -> target.m_6469_(source, damage.amount()));
                return true;
            }

            @Override
            public void ignite(UUID id, int seconds) {
                check();
                net.minecraft.world.entity.Entity target = level.m_8791_(id);
                if (target != null) content.afterCommit(level, () -> target.m_20254_(seconds));
            }

            @Override
            public void swing(UUID id) {
                check();
                net.minecraft.world.entity.Entity entity = level.m_8791_(id);
                if (entity instanceof LivingEntity living)
                    content.afterCommit(level, () -> living.m_6674_(InteractionHand.MAIN_HAND));
            }

            @Override
            public boolean canAttackPlayer(UUID attacker, UUID target) {
                check();
                Player source = level.m_46003_(attacker), victim = level.m_46003_(target);
                // Requires the server-wide m_129799_() flag and both players present in this level
                // before asking m_7099_.
                return level.m_7654_().m_129799_() && source != null && victim != null
                        && source.m_7099_(victim);
            }

            @Override
            public void addEffect(UUID id, int potion, int duration, int amplifier, boolean ambient) {
                check();
                // Non-living or missing targets are ignored. Unmapped potion ids are reported
                // through LegacyDiagnostics and dropped, and the last constructor flag is always
                // true.
                if (!(level.m_8791_(id) instanceof LivingEntity target)) return;
                MobEffect effect = content.potions().effect(potion);
                if (effect == null) { LegacyDiagnostics.missingMapping("potion " + potion,
                        "original potion has no host effect"); return; }
                content.afterCommit(level, () -> target.m_7292_(new MobEffectInstance(effect, duration,
                        amplifier, ambient, true)));
            }

            @Override
            public List<LegacyPlayerBody.Effect> effects(UUID id) {
                check();
                return level.m_8791_(id) instanceof LivingEntity entity
                        ? content.potions().snapshot(entity) : List.of();
            }

            @Override
            public void addEffect(UUID id, LegacyPlayerBody.Effect state) {
                check();
                if (level.m_8791_(id) instanceof LivingEntity target)
                    content.afterCommit(level, () -> content.potions().apply(target, state));
            }

            @Override
            public Integer statistic(UUID id, String originalId) {
                check(); Player player = level.m_46003_(id);
                // Reads only for a ServerPlayer in this level, otherwise null. The write overload
                // below applies immediately, not through afterCommit.
                return player instanceof ServerPlayer server
                        ? content.statistic(server, originalId) : null;
            }

            @Override
            public void statistic(UUID id, String originalId, int value) {
                check(); Player player = level.m_46003_(id);
                if (player instanceof ServerPlayer server) content.statistic(server, originalId, value);
            }

            @Override
            public void heal(UUID id, float amount) {
                check();
                // The amount passes to m_5634_ at commit.
                if (level.m_8791_(id) instanceof LivingEntity target)
                    content.afterCommit(level, () -> target.m_5634_(amount));
            }

            @Override
            public void removeEffect(UUID id, int potion) {
                check();
                MobEffect type = content.potions().effect(potion);
                // Unlike addEffect, an unmapped potion id is ignored silently, with no diagnostic.
                if (type != null && level.m_8791_(id) instanceof LivingEntity target)
                    content.afterCommit(level, () -> target.m_21195_(type));
            }

            @Override
            public void clearEffects(UUID id) {
                check();
                // The effect clear runs at commit for living entities only.
                if (level.m_8791_(id) instanceof LivingEntity target)
                    content.afterCommit(level, target::m_21219_);
            }

            @Override
            public long dayTime() {
                check();
                return level.m_46468_();
            }

            @Override
            public int skyDarken() {
                check();
                return level.m_7445_();
            }

            // Applied immediately, so dayTime() reads the new value at once.
            @Override
            public void setDayTime(long time) {
                check();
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
                // The side index becomes a Direction through Direction.m_122376_ before the query.
                return level.m_277185_(new BlockPos(x, y, z), Direction.m_122376_(side));
            }

            @Override
            public boolean loaded(int x, int y, int z) {
                check();
                // Both checks must pass for the same position.
                return level.m_46739_(new BlockPos(x, y, z)) && level.m_46805_(new BlockPos(x, y, z));
            }

            @Override
            public void updateComparators(int x, int y, int z) {
                // The block is captured now; the deferred call uses it even if the block at pos
                // changes before commit.
                check(); BlockPos pos = new BlockPos(x, y, z);
                net.minecraft.world.level.block.Block block = level.m_8055_(pos).m_60734_();
                content.afterCommit(level, () -> level.m_46717_(pos, block));
            }

            @Override
            public void blockEvent(int x, int y, int z, String key, int event, int data) {
                check(); BlockPos pos = new BlockPos(x, y, z);
                net.minecraft.world.level.block.Block block = level.m_8055_(pos).m_60734_();
                // Original event numbers are type-specific. A block changed between capture and
                // delivery must not dispatch its successor.
                try {
                    // The key comparison uses the state read now; an unmapped block counts as a
                    // mismatch, and the event is dropped.
                    if (!content.legacyBlock(level.m_8055_(pos)).legacyKey().equals(key)) return;
                } catch (UnmappedLegacyBlockException ex) {
                    return;
                }
                content.afterCommit(level, () -> level.m_7696_(pos, block, event, data));
            }

            @Override
            public void schedule(int x, int y, int z, String key, int delay) {
                check();
                BlockPos pos = new BlockPos(x, y, z);
                try {
                    if (!content.legacyBlock(level.m_8055_(pos)).legacyKey().equals(key)) return;
                } catch (UnmappedLegacyBlockException ex) {
                    return;
                }
                BlockState state = level.m_8055_(pos);
                net.minecraft.world.level.block.Block block = state.m_60734_();
                if (!state.m_61138_(ModernContentBridge.METADATA) && state.m_60823_()) {
                    long due = level.m_46467_() + Math.max(1, delay);
                    // putIfAbsent keeps the earlier due time when the position is already pending,
                    // so rescheduling does not push a tick later or earlier.
                    content.afterCommit(level, () -> hostTicks.computeIfAbsent(level, ignored ->
                            new HashMap<>()).putIfAbsent(pos.m_7949_(), due));
                    return;
                }
                content.afterCommit(level, () -> level.m_186460_(pos, block, Math.max(1, delay)));
            }

            @Override
            public HostWorldAccess.Block block(int x, int y, int z) {
                check();
                if (dimensions.generating()) dimensions.terrain(level, x >> 4, z >> 4);
                BlockState state = level.m_8055_(new BlockPos(x, y, z));
                HostWorldAccess.Block known = content.hostRepresentations().knownOpaque(state);
                if (known != null) return known;
                try {
                    return content.legacyBlock(state);
                } catch (UnmappedLegacyBlockException ex) {
                    return content.hostRepresentations().opaque(state);
                }
            }

            @Override
            public boolean setBlock(int x, int y, int z, HostWorldAccess.Block block, int flags) {
                check(); dimensions.terrain(level, x >> 4, z >> 4);
                BlockPos pos = new BlockPos(x, y, z);
                content.beforeMutation(level, pos);
                BlockState state;
                try {
                    state = content.modernBlock(block, level.m_8055_(pos));
                } catch (UnsupportedOperationException ex) {
                    // Blocks the host cannot represent are skipped where the dimension host allows it.
                    if (dimensions.skipUnsupported(block, ex)) return false;
                    throw ex;
                }
                // The previous context classloader is restored in finally, so the thread keeps it
                // even if the write throws.
                Thread thread = Thread.currentThread();
                ClassLoader previous = thread.getContextClassLoader();
                boolean changed;
                try {
                    // Run the mutation with this module's classloader as the context classloader.
                    thread.setContextClassLoader(LevelWorldBridge.class.getClassLoader());
                    changed = level.m_7731_(pos, state, flags);
                } finally {
                    thread.setContextClassLoader(previous);
                }
                // Legacy leaves with metadata bit 8 set get a tick once the change is committed.
                if ((block.legacyKey().equals("minecraft:leaves")
                        || block.legacyKey().equals("minecraft:leaves2"))
                        && (block.metadata() & 8) != 0
                        && state.m_60734_() instanceof LeavesBlock leaf)
                    content.afterCommit(level, () -> {
                        // At commit the block is checked again, so a leaf replaced in the meantime
                        // gets no tick. For example, metadata 9 gives 9 & 8 = 8 and schedules the
                        // tick; metadata 1 does not.
                        if (level.m_8055_(pos).m_60713_(leaf))
                            level.m_186460_(pos, leaf, 1);
                    });
                // Reports the immediate write result, not the later leaf tick.
                return changed;
            }

            @Override
            public boolean canPlaceBlock(HostWorldAccess.Block block, int x, int y, int z) {
                check();
                net.minecraft.world.level.block.Block candidate =
                        content.blocks().get(block.legacyKey());
                BlockState state = candidate == null ? content.modernBlock(block)
                        : candidate.m_49966_();
                return level.m_46739_(new BlockPos(x, y, z))
                        && level.m_45752_(state, new BlockPos(x, y, z), CollisionContext.m_82749_());
            }

            @Override
            public HostWorldAccess.Hit rayTrace(double sx, double sy, double sz, double ex, double ey, double ez) {
                check();
                Vec3 from = new Vec3(sx, sy, sz), to = new Vec3(ex, ey, ez);
                // Hits use outline shapes, ignore fluids and have no entity context. A miss gives
                // null; otherwise the block coordinates, the face index and the exact hit point
                // are returned.
                BlockHitResult ray = level.m_45547_(new ClipContext(from, to,
                        ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, null));
                if (ray.m_6662_() == HitResult.Type.MISS) return null;
                BlockPos pos = ray.m_82425_();
                return new HostWorldAccess.Hit(pos.m_123341_(), pos.m_123342_(),
                        pos.m_123343_(), ray.m_82434_().m_122411_(), ray.m_82450_().f_82479_,
                        ray.m_82450_().f_82480_, ray.m_82450_().f_82481_);
            }

            @Override
            public boolean originalBlockRayTrace() {
                check();
                return true;
            }

            @Override
            public List<int[]> legacyTiles(int x, int z) {
                check();
                return LevelWorldBridge.legacyTiles(level, x, z);
            }

            @Override
            public byte[] nativeTileData(int x, int y, int z) {
                check(); BlockPos pos = new BlockPos(x, y, z);
                // Null for a position failing the guard, no block entity, one whose m_58901_() is
                // true, or a legacy wrapper; only host block entities are serialized.
                if (!level.m_46805_(pos)) return null;
                BlockEntity tile = level.m_7702_(pos);
                if (tile == null || tile.m_58901_() || tile instanceof LegacyBlockEntity) return null;
                try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    NbtIo.m_128947_(tile.m_187480_(), output); return output.toByteArray();
                } catch (IOException ex) { throw new IllegalStateException("Cannot snapshot native block entity", ex); }
            }

            @Override
            public Object tileEntity(int x, int y, int z) {
                check();
                BlockPos pos = new BlockPos(x, y, z);
                if (!level.m_46805_(pos)) return null;
                content.beforeMutation(level, pos);
                BlockEntity tile = level.m_7702_(pos);
                if (tile == null) return null;
                if (tile instanceof LegacyBlockEntity legacy) return legacy.legacy();
                if (tile instanceof SpawnerBlockEntity spawner) return spawnerTiles.find(spawner);
                Object energy = energyTiles.find(pos);
                return energy != null ? energy : inventoryTiles.find(pos);
            }

            @Override
            public void setTileEntity(int x, int y, int z, Object old) {
                check();
                BlockEntity tile = level.m_7702_(new BlockPos(x, y, z));
                // Only a legacy wrapper accepts a replacement: its object is swapped and then
                // synchronized. Any other block entity, or none, throws.
                if (tile instanceof LegacyBlockEntity legacy) {
                    legacy.replace(old); legacy.synchronize();
                } else throw new UnsupportedOperationException(
                        "No legacy tile envelope at requested position");
            }

            @Override
            public void spawnerType(int x, int y, int z, Object logic, String entity) {
                check();
                spawnerTiles.type(new BlockPos(x, y, z), logic, entity);
            }

            @Override
            public void removeTileEntity(int x, int y, int z) {
                check(); level.m_46747_(new BlockPos(x, y, z));
            }

            @Override
            public void markTileDirty(int x, int y, int z, Object old) {
                check();
                BlockEntity tile = level.m_7702_(new BlockPos(x, y, z));
                // old must be the object that this tile's owner hands out; a spawner or legacy
                // wrapper that does not own it falls through to the mismatch exception.
                if (tile instanceof SpawnerBlockEntity spawner && spawnerTiles.owns(spawner, old)) {
                    spawner.m_6596_(); return;
                }
                if (tile instanceof LegacyBlockEntity legacy && legacy.owns(old)) {
                    legacy.markLegacyDirty(); return;
                }
                throw new IllegalStateException("Legacy tile identity mismatch");
            }

            @Override
            public int light(int x, int y, int z) {
                check();
                return level.m_46803_(new BlockPos(x, y, z));
            }

            @Override
            public int height(int x, int z) {
                check();
                // Uses the MOTION_BLOCKING heightmap.
                return level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
            }

            @Override
            public int minBuildHeight() {
                check();
                return level.m_141937_();
            }

            @Override
            public int maxBuildHeight() {
                check();
                return level.m_151558_();
            }

            @Override
            public boolean canSeeSky(int x, int y, int z) {
                check();
                return level.m_45527_(new BlockPos(x, y, z));
            }

            @Override
            public void neighborsChanged(int x, int y, int z) {
                check(); BlockPos pos = new BlockPos(x, y, z);
                // The block is captured now and passed to the deferred neighbor update.
                net.minecraft.world.level.block.Block block = level.m_8055_(pos).m_60734_();
                content.afterCommit(level, () -> level.m_46672_(pos, block));
            }

            @Override
            public long seed() {
                return level.m_7328_();
            }

            @Override
            public File legacySaveDirectory() {
                return LegacyDimensionHost.saveDirectory(level);
            }

            @Override
            public void transferPlayer(HostWorldAccess.Transfer transfer) {
                check();
                // The transfer is queued on the dimension host only at commit.
                content.afterCommit(level, () -> dimensions.queue(transfer));
            }

            @Override
            public void portalCooldown(UUID id, int ticks) {
                check();
                // Players are resolved server-wide here, unlike food or effects; an absent player
                // gives 0 on read and no change on write.
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
                if (player != null)
                    content.afterCommit(level, () -> player.m_287199_(ticks));
            }

            @Override
            public int portalCooldown(UUID id) {
                check();
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
                return player == null ? 0 : player.m_287157_();
            }

            @Override
            public int[] findBlock(String legacyKey, int x, int y, int z, int radius) {
                // Delegates to the dimension host with no metadata filter; the overload below adds
                // a mask and metadata value.
                check(); return dimensions.findBlock(level, legacyKey, x, y, z, radius);
            }

            @Override
            public int[] findBlock(String legacyKey, int mask, int metadata, int x, int y, int z, int radius) {
                check();
                return dimensions.findBlock(level, legacyKey, mask, metadata, x, y, z, radius);
            }

            @Override
            public void blockUpdated(int x, int y, int z) {
                // A legacy wrapper is only marked dirty; any other position gets an immediate
                // update with identical old and new states and flags 3.
                check(); BlockPos pos = new BlockPos(x, y, z);
                BlockState state = level.m_8055_(pos);
                if (level.m_7702_(pos) instanceof LegacyBlockEntity tile)
                    tile.markLegacyDirty();
                else
                    level.m_7260_(pos, state, state, 3);
            }
        };
    }
}
