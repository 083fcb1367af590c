/*
 * Hosts an original-format entity object inside a modern entity. On the server, each tick runs the
 * original through LegacyEntityHosting inside a logic transaction and copies the returned State
 * (position, motion, rotation, size, collidability) onto this entity. Watcher changes reach
 * clients as byte arrays inside a synced CompoundTag, while the saved NBT, spawn data and a
 * watcher snapshot travel in the spawn packet. The client restores its own copy lazily in
 * clientTick once a bound world exists, then feeds it those bytes, any pending watcher update and
 * this entity's position each tick. Any caught exception or LinkageError marks the entity failed,
 * drops the original, logs once per type and side, and removes it on the server.
 */
package github.com.gengyoubo.mfcl.content;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyEntityHosting;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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

public final class LegacyHostedEntity extends Entity implements IEntityAdditionalSpawnData {
    /**
     * Synced tag holding the original's latest watcher bytes under key "d". It is registered empty
     * in m_8097_, written by the server after ticks and interactions, and read on the client in
     * m_7350_.
     */
    private static final EntityDataAccessor<CompoundTag> WATCHER = SynchedEntityData
            .m_135353_(LegacyHostedEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Log keys of the form type@client or type@server already reported by fail. Because the set is
     * static and shared by every instance on both sides, each type logs at most one error per
     * side.
     */
    private static final Set<String> FAILURES = ConcurrentHashMap.newKeySet();
    /**
     * The hosted original object. It is null until host or a restore sets it, and fail sets it
     * back to null.
     */
    private Object legacy;
    private String legacyType;
    /**
     * Serialized original NBT. On the server it comes from the save tag; on the client it comes
     * from the spawn packet and is cleared once the client copy is restored.
     */
    private byte[] saved;
    /**
     * Spawn extra data and the watcher snapshot from the spawn packet. clientTick hands them to
     * the client original right after restoring it.
     */
    private byte[] spawnData = new byte[0];
    private byte[] watcher = new byte[0];
    /**
     * Newest watcher bytes that arrived before the client original existed.
     */
    private byte[] pendingWatcher;
    /**
     * Hitbox size reported by the original, starting at .25 by .25 until the first State, loaded
     * tag or spawn packet replaces it.
     */
    private float width = .25F;
    private float height = .25F;
    private boolean collidable;
    /**
     * Once set, a tick removes the entity on the server, a client tick does nothing, and
     * interaction passes.
     */
    private boolean failed;

    public LegacyHostedEntity(EntityType<?> type, Level level) {
        super(type, level);
        f_19794_ = true;
    }

    /**
     * Wraps an existing original on the server. It records the original's type, adopts it into the
     * bound world with this entity's m_20148_ and m_19879_ values, then applies its state with
     * immediate=true so the previous-position fields match the new position.
     */
    static LegacyHostedEntity host(ModernContentBridge content, ServerLevel level, Object original)
            throws Exception {
        var hosted = new LegacyHostedEntity(content.legacyEntityType(), level);
        var hosting = hosting(content);
        hosted.legacy = original;
        hosted.legacyType = hosting.type(original);
        hosting.adopt(original, content.services().worlds().bound(level), hosted.m_20148_(),
                hosted.m_19879_());
        hosted.apply(hosting.state(original), true);
        return hosted;
    }

    public Object legacyOrNull() {
        return legacy;
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(WATCHER, new CompoundTag());
    }

    private static LegacyEntityHosting hosting(ModernContentBridge content) {
        return content.services().entityHosting();
    }

    /**
     * Restores the original from saved NBT after a load. saved is kept as the fallback once
     * restored, and later saves read the live object first. A false result means there is nothing
     * to restore.
     */
    private boolean ensureServerLegacy(ModernContentBridge content, ServerLevel level)
            throws Exception {
        if (legacy != null) {
            return true;
        }
        if (legacyType == null || saved == null) {
            return false;
        }
        Object world = content.services().worlds().bound(level);
        legacy = hosting(content).restore(world, legacyType, saved);
        hosting(content).adopt(legacy, world, m_20148_(), m_19879_());
        apply(hosting(content).state(legacy), true);
        return true;
    }

    @Override
    public void m_8119_() {
        // With no active bridge, or after a failure, the entity is removed on the server and
        // simply idles on the client.
        var content = ModernContentBridge.active();
        if (content == null || failed) {
            if (!m_9236_().f_46443_) {
                m_146870_();
            }
            return;
        }
        if (m_9236_().f_46443_) {
            clientTick(content);
            return;
        }
        var level = (ServerLevel) m_9236_();
        try {
            // False means a loaded entity has no type or saved bytes, so there is nothing to host
            // and the entity is removed.
            if (!ensureServerLegacy(content, level)) {
                m_146870_();
                return;
            }
            Object world = content.services().worlds().bound(level);
            // The State returned from the transaction is applied with immediate=false, which moves
            // the entity but leaves the previous-position fields alone.
            var state = content.logicTransaction(level, m_20183_(),
                    () -> hosting(content).tick(world, legacy), true);
            apply(state, false);
            // Passing false asks for changes, and a null result means there is nothing to send.
            // writeSpawnData passes true to get the snapshot for the spawn packet instead.
            byte[] changes = hosting(content).watcher(legacy, false);
            if (changes != null) {
                f_19804_.m_135381_(WATCHER, wrap(changes));
            }
            if (state.dead()) {
                m_146870_();
            }
        } catch (Exception | LinkageError failure) {
            fail(failure);
        }
    }

    private void clientTick(ModernContentBridge content) {
        try {
            // The client does nothing until the level has a bound world.
            Object world = content.services().worlds().findBound(m_9236_());
            if (world == null) {
                return;
            }
            // Restore order matters: spawn data, then the spawn watcher snapshot, then
            // pendingWatcher. This way the newest watcher bytes are applied last.
            if (legacy == null) {
                if (legacyType == null || saved == null) {
                    return;
                }
                legacy = hosting(content).restore(world, legacyType, saved);
                hosting(content).adopt(legacy, world, m_20148_(), m_19879_());
                hosting(content).spawnData(legacy, spawnData);
                hosting(content).watcher(legacy, watcher);
                if (pendingWatcher != null) {
                    hosting(content).watcher(legacy, pendingWatcher);
                    pendingWatcher = null;
                }
                // Once legacy is set it guards against a second restore, so the NBT bytes are no
                // longer needed.
                saved = null;
            }
            // Each client tick pushes this entity's current position, yaw and pitch to the
            // original.
            hosting(content).follow(world, legacy, m_20185_(), m_20186_(), m_20189_(),
                    m_146908_(), m_146909_());
        } catch (Exception | LinkageError failure) {
            fail(failure);
        }
    }

    private void fail(Throwable failure) {
        failed = true;
        legacy = null;
        // The key joins the type with the side, e.g. a null type on the server gives
        // "null@server". A repeated key skips the log, but the entity still fails.
        if (FAILURES.add(legacyType + (m_9236_().f_46443_ ? "@client" : "@server"))) {
            LogUtils.getLogger().error(
                    "MFCL hosted original entity {} failed on the {}; it is removed",
                    legacyType, m_9236_().f_46443_ ? "client" : "server", failure);
        }
        if (!m_9236_().f_46443_) {
            m_146870_();
        }
    }

    /**
     * immediate=true also copies the new position into the three previous-position fields; it is
     * used when hosting or restoring.
     */
    private void apply(LegacyEntityHosting.State state, boolean immediate) {
        if (immediate) {
            m_6034_(state.x(), state.y(), state.z());
            f_19854_ = state.x();
            f_19855_ = state.y();
            f_19856_ = state.z();
        } else {
            m_6034_(state.x(), state.y(), state.z());
        }
        m_20334_(state.motionX(), state.motionY(), state.motionZ());
        m_146922_(state.yaw());
        m_146926_(state.pitch());
        collidable = state.collidable();
        // m_6210_ runs only when the reported size actually differs. For example, going from .25
        // to .6 wide triggers it, while an unchanged size skips it.
        if (state.width() != width || state.height() != height) {
            width = state.width();
            height = state.height();
            m_6210_();
        }
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> accessor) {
        super.m_7350_(accessor);
        // Only WATCHER updates on the client are handled. The null check covers calls that arrive
        // before f_19804_ is set.
        if (accessor != WATCHER || f_19804_ == null || !m_9236_().f_46443_) {
            return;
        }
        byte[] next = f_19804_.m_135370_(WATCHER).m_128463_("d");
        // Empty payloads are ignored.
        if (next.length == 0) {
            return;
        }
        // Before restore, only the newest changes are kept beside the spawn snapshot. clientTick
        // passes them on after restoring.
        if (legacy == null) {
            pendingWatcher = next;
            return;
        }
        var content = ModernContentBridge.active();
        try {
            if (content != null) {
                hosting(content).watcher(legacy, next);
            }
        } catch (Exception failure) {
            fail(failure);
        }
    }

    /**
     * Stores the bytes under "d", the key m_7350_ reads back.
     */
    private static CompoundTag wrap(byte[] bytes) {
        var tag = new CompoundTag();
        tag.m_128382_("d", bytes);
        return tag;
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // The hitbox uses the original's reported size for every pose.
        return EntityDimensions.m_20395_(width, height);
    }

    @Override
    public boolean m_6087_() {
        // Collision follows the original's flag and stops once this entity is removed.
        return collidable && !m_213877_();
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        var content = ModernContentBridge.active();
        if (content == null || failed || m_213877_()) {
            return InteractionResult.PASS;
        }
        if (m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        try {
            if (!ensureServerLegacy(content, (ServerLevel) m_9236_())) {
                return InteractionResult.PASS;
            }
            boolean used = content.interactHostedEntity(player, this, hand);
            var state = hosting(content).state(legacy);
            apply(state, false);
            byte[] changes = hosting(content).watcher(legacy, false);
            if (changes != null) {
                f_19804_.m_135381_(WATCHER, wrap(changes));
            }
            if (state.dead()) {
                m_146870_();
            }
            return used ? InteractionResult.CONSUME : InteractionResult.PASS;
        } catch (Exception | LinkageError failure) {
            LogUtils.getLogger().error("MFCL original right-click interaction failed for {}",
                    legacyType, failure);
            return InteractionResult.FAIL;
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage is refused on the client, before a server original exists, or when m_6673_
        // rejects the source. Unlike ticking, nothing is restored here.
        if (m_9236_().f_46443_ || legacy == null || m_6673_(source)) {
            return false;
        }
        var content = ModernContentBridge.active();
        if (content == null) {
            return false;
        }
        try {
            var level = (ServerLevel) m_9236_();
            Object world = content.services().worlds().bound(level);
            // A player attacker is turned into an original-side actor; every other source passes a
            // null actor.
            Object actor = source.m_7639_() instanceof ServerPlayer player
                    ? content.itemUse().clientActor(world, ModernContentBridge.placer(player), null)
                    : null;
            // The original's hurt result, computed inside a logic transaction, becomes this
            // method's result. No State is applied afterward.
            return (boolean) content.logicTransaction(level, m_20183_(),
                    () -> hosting(content).hurt(legacy, actor, amount), true);
        } catch (Exception failure) {
            fail(failure);
            return false;
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        legacyType = tag.m_128441_("LegacyType") ? tag.m_128461_("LegacyType") : null;
        saved = tag.m_128441_("LegacyNbt") ? tag.m_128463_("LegacyNbt") : null;
        if (tag.m_128441_("LegacyWidth")) {
            width = tag.m_128457_("LegacyWidth");
            height = tag.m_128457_("LegacyHeight");
            m_6210_();
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (legacyType != null) {
            tag.m_128359_("LegacyType", legacyType);
        }
        // If saving fails, saved is written instead: the last bytes loaded or saved.
        byte[] data = saved;
        var content = ModernContentBridge.active();
        try {
            if (legacy != null && content != null) {
                // A successful save also refreshes saved, so a later failed save falls back to
                // these newer bytes.
                data = saved = hosting(content).save(legacy);
            }
        } catch (Exception failure) {
            LogUtils.getLogger().error("MFCL cannot save hosted original entity {}", legacyType,
                    failure);
        }
        if (data != null) {
            tag.m_128382_("LegacyNbt", data);
        }
        // Size is written on every save, even without a type, so a load can restore the hitbox.
        tag.m_128350_("LegacyWidth", width);
        tag.m_128350_("LegacyHeight", height);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        byte[] nbt = new byte[0];
        byte[] extra = new byte[0];
        byte[] values = new byte[0];
        var content = ModernContentBridge.active();
        try {
            if (content != null && ensureServerLegacy(content, (ServerLevel) m_9236_())) {
                nbt = hosting(content).save(legacy);
                extra = hosting(content).spawnData(legacy);
                values = hosting(content).watcher(legacy, true);
            }
        } catch (Exception failure) {
            LogUtils.getLogger().error(
                    "MFCL cannot describe hosted original entity {} to clients", legacyType,
                    failure);
        }
        // An empty string stands for no type, and readSpawnData maps it back to null. The field
        // order must match readSpawnData exactly.
        buffer.m_130070_(legacyType == null ? "" : legacyType);
        buffer.m_130087_(nbt);
        buffer.m_130087_(extra);
        buffer.m_130087_(values);
        buffer.writeFloat(width);
        buffer.writeFloat(height);
        buffer.writeBoolean(collidable);
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        // Reads the fields in the same order writeSpawnData writes them, then refreshes the
        // dimensions with the received size.
        String type = buffer.m_130277_();
        legacyType = type.isEmpty() ? null : type;
        byte[] nbt = buffer.m_130052_();
        saved = nbt.length == 0 ? null : nbt;
        spawnData = buffer.m_130052_();
        watcher = buffer.m_130052_();
        width = buffer.readFloat();
        height = buffer.readFloat();
        collidable = buffer.readBoolean();
        m_6210_();
    }
}
