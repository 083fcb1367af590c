/*
 * Wraps one object from the hosted original code in a world entity and keeps it running on both
 * sides. On the server, ensureServerLegacy rebuilds the original from saved bytes when needed.
 * Each update then ticks it inside content.logicTransaction, copies the returned State onto this
 * entity through apply, and publishes changed watcher bytes through the synced WATCHER tag. The
 * spawn packet carries type, saved bytes, extra spawn data and watcher values to the client, which
 * restores its own copy lazily in clientTick and replays later payloads and status events onto it.
 * Failures while ticking go to fail, which stops hosting for this instance.
 */
package github.com.gengyoubo.mfcl.content;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyEntityHosting;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

/** Hosts an entity of the original mod and keeps its original logic running here. */
public final class LegacyHostedEntity extends Entity implements IEntityAdditionalSpawnData {
    /**
     * Synced tag carrying the latest watcher byte payload under key "d" (see wrap); the client
     * reacts to it in m_7350_.
     */
    private static final EntityDataAccessor<CompoundTag> WATCHER =
            SynchedEntityData.m_135353_(LegacyHostedEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Synced tag with float keys "head" and "body", written only on the server by apply and read
     * by clientTick.
     */
    private static final EntityDataAccessor<CompoundTag> LOOK =
            SynchedEntityData.m_135353_(LegacyHostedEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Shared by all instances, so fail logs once per type and side, keyed like "SomeType@client",
     * rather than once per entity.
     */
    private static final Set<String> FAILURES = ConcurrentHashMap.newKeySet();

    private Object legacy;
    private String legacyType;
    /**
     * Serialized original; on the server it stays as the save fallback, and on the client it is
     * cleared once restored.
     */
    private byte[] saved;
    /**
     * These two are client-only snapshots from the spawn packet, applied once at restore in
     * clientTick.
     */
    private byte[] spawnData = new byte[0];
    private byte[] watcher = new byte[0];
    /**
     * Holds only the newest watcher payload that arrived before the client original existed.
     */
    private byte[] pendingWatcher;
    /**
     * Set from saved data; the first server update positions the restored original at this entity
     * and hands it to a replacement host.
     */
    private boolean spawnerTemplate;
    private float width = 0.25F, height = 0.25F;
    private boolean collidable;
    private boolean failed;
    private int hurtFlashTicks;
    private final List<Byte> pendingEvents = new ArrayList<>();
    private int interpolationSteps;
    private double targetX, targetY, targetZ;
    private float targetYaw, targetPitch;

    public LegacyHostedEntity(EntityType<?> type, Level level) {
        super((EntityType<LegacyHostedEntity>) type, level);
        f_19794_ = true;
    }

    /**
     * Links an already live original to a new host: legacy and legacyType are set before adopt,
     * and the initial apply copies its state so the host starts where the original is.
     */
    static LegacyHostedEntity host(ModernContentBridge content, ServerLevel level, Object original) throws Exception {
        LegacyHostedEntity hosted =
                new LegacyHostedEntity(content.legacyEntityType(), level);
        LegacyEntityHosting hosting = content.services().entityHosting();
        hosted.legacy = original;
        hosted.legacyType = hosting.type(original);
        hosting.adopt(original, content.services().worlds().bound(level), hosted.m_20148_(), hosted.m_19879_());
        hosted.apply(hosting.state(original), true);
        return hosted;
    }

    public Object legacyOrNull() { return legacy; }

    @Override
    public Component m_7755_() {
        // A non-blank name from the hosting service wins only when m_8077_ is false; a null or
        // blank name, a missing bridge or a failure falls back to super.
        if (!m_8077_() && legacy != null) {
            ModernContentBridge content = ModernContentBridge.active();
            if (content != null) {
                try {
                    String name = hosting(content).name(legacy);
                    if (name != null && !name.isBlank()) return Component.m_237113_(name);
                } catch (Exception failure) {
                    LogUtils.getLogger().debug("Cannot read original entity name for {}", legacyType, failure);
                }
            }
        }
        return super.m_7755_();
    }

    @Override protected void m_8097_() {
        f_19804_.m_135372_(WATCHER, new CompoundTag());
        f_19804_.m_135372_(LOOK, new CompoundTag());
    }

    private static LegacyEntityHosting hosting(ModernContentBridge content) {
        return content.services().entityHosting();
    }

    /**
     * Returns true when an original is available, restoring it from legacyType and saved if
     * needed; returns false when either is missing, and the callers then remove the entity or
     * pass.
     */
    private boolean ensureServerLegacy(ModernContentBridge content, ServerLevel level) throws Exception {
        if (legacy != null) return true;
        if (legacyType == null || saved == null) return false;
        Object world = content.services().worlds().bound(level);
        legacy = hosting(content).restore(world, legacyType, saved);
        hosting(content).adopt(legacy, world, m_20148_(), m_19879_());
        if (spawnerTemplate) {
            hosting(content).position(legacy, m_20185_(), m_20186_(), m_20189_());
            spawnerTemplate = false;
        }
        // Once restored, the live original is the source. saved is kept as the fallback, and saving
        // reads from legacy first.
        apply(hosting(content).state(legacy), true);
        return true;
    }

    /**
     * The client branch walks toward the interpolation target and runs clientTick; the server
     * branch restores, ticks and syncs the original. With no active bridge, or after fail, the
     * server removes the entity and the client does nothing.
     */
    @Override public void m_8119_() {
        super.m_8119_();
        if (hurtFlashTicks > 0) hurtFlashTicks--;
        ModernContentBridge content = ModernContentBridge.active();
        if (content == null || failed) {
            if (!m_9236_().f_46443_) m_146870_();
            return;
        }
        if (m_9236_().f_46443_) {
            // Covers 1/steps of the remaining gap per tick: x=0, target 6, steps 3 gives 2, then
            // (6-2)/2 to 4, then (6-4)/1 to 6, then stops at zero steps.
            if (interpolationSteps > 0) {
                // Uses the count before the decrement, so the last step divides by 1 and lands
                // exactly on the target.
                double steps = interpolationSteps--;
                m_6034_(m_20185_() + (targetX - m_20185_()) / steps, m_20186_() + (targetY - m_20186_()) / steps,
                        m_20189_() + (targetZ - m_20189_()) / steps);
                m_146922_(m_146908_() + Mth.m_14177_(targetYaw - m_146908_()) / (float) steps);
                m_146926_(m_146909_() + (targetPitch - m_146909_()) / (float) steps);
            }
            clientTick(content);
            return;
        }

        ServerLevel level = (ServerLevel) this.m_9236_();
        try {
            // Captured first because ensureServerLegacy clears spawnerTemplate.
            boolean fromSpawner = spawnerTemplate;
            if (!ensureServerLegacy(content, level)) { m_146870_(); return; }
            if (fromSpawner && content.entityHosts() != null) {
                Entity replacement = content.entityHosts().create(level, legacy);
                if (replacement != null) {
                    // The replacement is added after the transaction commits, and this host
                    // removes itself only if that add succeeds.
                    content.afterCommit(level, () -> { if (level.m_7967_(replacement)) m_146870_(); });
                    return;
                }
            }
            Object world = content.services().worlds().bound(level);
            LegacyEntityHosting.State state = content.logicTransaction(level, m_20183_(),
                    () -> hosting(content).tick(world, legacy), true);
            apply(state, false);
            // Passing false asks only for changes; null means nothing to send.
            byte[] changes = hosting(content).watcher(legacy, false);
            if (changes != null) f_19804_.m_135381_(WATCHER, wrap(changes));
            if (state.dead()) m_146870_();
        } catch (Exception | LinkageError failure) {
            fail(failure);
        }
    }

    /**
     * Only records the target; the client branch of m_8119_ moves toward it over at least one
     * tick, and teleport is not treated differently.
     */
    @Override public void m_6453_(double x, double y, double z, float yaw, float pitch,
                                 int steps, boolean teleport) {
        targetX = x; targetY = y; targetZ = z; targetYaw = yaw; targetPitch = pitch;
        interpolationSteps = Math.max(1, steps);
    }

    public boolean hurtFlash() { return hurtFlashTicks > 0; }
    @Override public void m_7822_(byte event) {
        // Event 2 starts a 10-tick flash counted down in m_8119_; every event, including 2, is
        // also queued for the original.
        if (event == 2) hurtFlashTicks = 10;
        pendingEvents.add(event);
    }

    /**
     * Restores the client copy on first use, applying spawn data, then the spawn watcher values,
     * then any newer pending payload, in that order so the newest state wins.
     */
    private void clientTick(ModernContentBridge content) {
        try {
            Object world = content.services().worlds().findBound(m_9236_());
            // Does nothing until the level has a bound original world, so the restore is retried
            // on later ticks.
            if (world == null) return;
            if (legacy == null) {
                if (legacyType == null || saved == null) return;
                legacy = hosting(content).restore(world, legacyType, saved);
                hosting(content).adopt(legacy, world, m_20148_(), m_19879_());
                hosting(content).spawnData(legacy, spawnData);
                hosting(content).watcher(legacy, watcher);
                if (pendingWatcher != null) {
                    hosting(content).watcher(legacy, pendingWatcher);
                    pendingWatcher = null;
                }
                saved = null;
            }
            // Events that arrive before the restore wait here and are replayed in arrival order.
            if (!pendingEvents.isEmpty()) {
                for (byte event : pendingEvents)
                    hosting(content).status(legacy, event);
                pendingEvents.clear();
            }
            hosting(content).follow(world, legacy, m_20185_(), m_20186_(), m_20189_(),
                    m_146908_(), m_146909_());
            CompoundTag look = f_19804_.m_135370_(LOOK);
            // Skipped until the server has sent both yaw values.
            if (look.m_128441_("head") && look.m_128441_("body"))
                hosting(content).look(legacy, look.m_128457_("head"), look.m_128457_("body"));
        } catch (Exception | LinkageError failure) {
            fail(failure);
        }
    }

    /**
     * Clears the original so later ticks stop calling it; only the server removes the entity, and
     * the client keeps it with failed set.
     */
    private void fail(Throwable failure) {
        failed = true;
        legacy = null;
        if (FAILURES.add(legacyType + (m_9236_().f_46443_ ? "@client" : "@server")))
            LogUtils.getLogger().error("MFCL hosted original entity {} failed on the {}; it is removed",
                    legacyType, m_9236_().f_46443_ ? "client" : "server", failure);
        if (!m_9236_().f_46443_) m_146870_();
    }

    private void apply(LegacyEntityHosting.State state, boolean initial) {
        // The initial apply also writes f_19854_, f_19855_ and f_19856_, which later applies leave
        // alone.
        if (initial) { m_6034_(state.x(), state.y(), state.z()); f_19854_ = state.x(); f_19855_ = state.y(); f_19856_ = state.z(); }
        else m_6034_(state.x(), state.y(), state.z());
        m_20334_(state.motionX(), state.motionY(), state.motionZ());
        m_146922_(state.yaw());
        m_146926_(state.pitch());
        collidable = state.collidable();
        // The burning flag and head and body yaw are set only on the server; the client gets them
        // through sync.
        if (!m_9236_().f_46443_) {
            m_146868_(state.burning());
            if (state.headYaw() != null && state.bodyYaw() != null) {
                CompoundTag look = new CompoundTag();
                look.m_128350_("head", state.headYaw());
                look.m_128350_("body", state.bodyYaw());
                f_19804_.m_135381_(LOOK, look);
            }
        }
        // Dimensions are refreshed only on a real change, e.g. 0.25x0.25 to 0.6x1.8.
        if (state.width() != width || state.height() != height) {
            width = state.width();
            height = state.height();
            m_6210_();
        }
    }

    @Override public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Only WATCHER changes on the client are handled.
        if (key != WATCHER || f_19804_ == null || !m_9236_().f_46443_) return;
        byte[] next = f_19804_.m_135370_(WATCHER).m_128463_("d");
        // The default tag has no "d" payload and is ignored, as is any empty payload.
        if (next.length == 0) return;
        // Before restore only the latest payload is kept beside the spawn snapshot, and it is
        // applied after it at restore.
        if (legacy == null) { pendingWatcher = next; return; }
        ModernContentBridge content = ModernContentBridge.active();
        try { if (content != null) hosting(content).watcher(legacy, next); }
        catch (Exception failure) { fail(failure); }
    }

    private static CompoundTag wrap(byte[] bytes) {
        CompoundTag tag = new CompoundTag();
        tag.m_128382_("d", bytes);
        return tag;
    }

    @Override public EntityDimensions m_6972_(Pose pose) { return EntityDimensions.m_20395_(width, height); }
    /**
     * Collision needs both the original's collidable flag and m_213877_ being false.
     */
    @Override public boolean m_6087_() { return collidable && !m_213877_(); }
    @Override public boolean m_6051_() { return m_9236_().f_46443_ && m_20291_(0); }
    @Override public boolean m_6094_() { return false; }

    /**
     * The client answers SUCCESS without calling the original; the server runs the interaction,
     * resyncs state and watcher changes, and consumes only if the original used it. A failure here
     * is logged and returns FAIL without calling fail.
     */
    @Override public InteractionResult m_6096_(Player player, InteractionHand hand) {
        ModernContentBridge content = ModernContentBridge.active();
        if (content == null || failed || m_213877_()) return InteractionResult.PASS;
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        try {
            if (!ensureServerLegacy(content, (ServerLevel) m_9236_()))
                return InteractionResult.PASS;
            boolean used = content.interactHostedEntity(player, this, hand);
            LegacyEntityHosting.State state = hosting(content).state(legacy);
            apply(state, false);
            byte[] changes = hosting(content).watcher(legacy, false);
            if (changes != null) f_19804_.m_135381_(WATCHER, wrap(changes));
            if (state.dead()) m_146870_();
            return used ? InteractionResult.CONSUME : InteractionResult.PASS;
        } catch (Exception | LinkageError failure) {
            LogUtils.getLogger().error("MFCL original right-click interaction failed for {}", legacyType, failure);
            return InteractionResult.FAIL;
        }
    }

    @Override public boolean m_6469_(DamageSource source, float amount) {
        // Damage goes to the original only on the server, only with a live original, and only when
        // m_6673_ is false; the original's result decides the return.
        if (m_9236_().f_46443_ || legacy == null || m_6673_(source)) return false;
        ModernContentBridge content = ModernContentBridge.active();
        if (content == null) return false;
        try {
            ServerLevel level = (ServerLevel) m_9236_();
            Object world = content.services().worlds().bound(level);
            // An actor is passed only when the m_7639_ of the source is a ServerPlayer; other
            // sources hurt with a null actor.
            Object actor = source.m_7639_() instanceof ServerPlayer player
                    ? content.itemUse().clientActor(world, ModernContentBridge.placer(player), null) : null;
            boolean hurt = content.logicTransaction(level, m_20183_(),
                    () -> hosting(content).hurt(legacy, actor, amount), true);
            return hurt;
        } catch (Exception failure) { fail(failure); return false; }
    }

    @Override protected void m_7378_(CompoundTag tag) {
        // A tag without LegacyType but with LegacyNbt on the mfcl:brainy_zombie entity type gets a
        // fixed original class name, so its data can still be restored.
        legacyType = tag.m_128441_("LegacyType") ? tag.m_128461_("LegacyType") : null;
        if (legacyType == null && tag.m_128441_("LegacyNbt") && "mfcl:brainy_zombie".equals(
                BuiltInRegistries.f_256780_.m_7981_(m_6095_()).toString()))
            legacyType = "thaumcraft.common.entities.monster.EntityBrainyZombie";
        saved = tag.m_128441_("LegacyNbt") ? tag.m_128463_("LegacyNbt") : null;
        spawnerTemplate = tag.m_128471_("LegacySpawnerTemplate");
        // Height is read only together with width; tags without LegacyWidth keep the current size.
        if (tag.m_128441_("LegacyWidth")) {
            width = tag.m_128457_("LegacyWidth");
            height = tag.m_128457_("LegacyHeight");
            m_6210_();
        }
    }

    @Override protected void m_7380_(CompoundTag tag) {
        if (legacyType != null) tag.m_128359_("LegacyType", legacyType);
        byte[] data = saved;
        ModernContentBridge content = ModernContentBridge.active();
        try {
            // A live original is serialized fresh and also refreshes saved; if that fails, the
            // previous saved bytes are written instead.
            if (legacy != null && content != null) data = saved = hosting(content).save(legacy);
        } catch (Exception failure) {
            LogUtils.getLogger().error("MFCL cannot save hosted original entity {}", legacyType, failure);
        }
        if (data != null) tag.m_128382_("LegacyNbt", data);
        if (spawnerTemplate) tag.m_128379_("LegacySpawnerTemplate", true);
        tag.m_128350_("LegacyWidth", width);
        tag.m_128350_("LegacyHeight", height);
    }

    @Override public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Written in a fixed order that readSpawnData reads back exactly: type string, three byte
     * arrays, width, height, collidable. Any step may restore the original on the server, and on
     * failure the arrays stay empty.
     */
    @Override public void writeSpawnData(FriendlyByteBuf buffer) {
        byte[] nbt = new byte[0], extra = new byte[0], values = new byte[0];
        ModernContentBridge content = ModernContentBridge.active();
        try {
            if (content != null && ensureServerLegacy(content, (ServerLevel) m_9236_())) {
                nbt = hosting(content).save(legacy);
                extra = hosting(content).spawnData(legacy);
                values = hosting(content).watcher(legacy, true);
            }
        } catch (Exception failure) {
            LogUtils.getLogger().error("MFCL cannot describe hosted original entity {} to clients", legacyType, failure);
        }
        // An empty string stands for no type and reads back as null.
        buffer.m_130070_(legacyType == null ? "" : legacyType);
        buffer.m_130087_(nbt);
        buffer.m_130087_(extra);
        buffer.m_130087_(values);
        buffer.writeFloat(width);
        buffer.writeFloat(height);
        buffer.writeBoolean(collidable);
    }

    @Override public void readSpawnData(FriendlyByteBuf buffer) {
        String type = buffer.m_130277_();
        legacyType = type.isEmpty() ? null : type;
        byte[] nbt = buffer.m_130052_();
        // An empty array means nothing to restore, so clientTick never builds an original for this
        // entity.
        saved = nbt.length == 0 ? null : nbt;
        spawnData = buffer.m_130052_();
        watcher = buffer.m_130052_();
        width = buffer.readFloat();
        height = buffer.readFloat();
        collidable = buffer.readBoolean();
        m_6210_();
    }
}
