/*
 * Keeps a registry of factories keyed by legacy class name and a weak map from each modern host
 * entity to the legacy object it stands for. create finds a factory by the legacy object's exact
 * class name, checks the entity it returns, copies the legacy position and motion onto it and
 * binds the two. restore instead binds a host to a legacy entity rebuilt from saved bytes. Every
 * public API method first checks its handle with level(); save, restore and sync run their work
 * through runtime.call under an operation label, save and sync throw for an unbound host, and
 * original returns empty.
 */
package github.com.gengyoubo.mfcl.content;

import com.google.common.collect.MapMaker;

import github.com.gengyoubo.mfcl.api.LegacyEntityHosts;
import github.com.gengyoubo.mfcl.api.LegacyObject;
import github.com.gengyoubo.mfcl.bridge.LegacyEntityHosting;
import github.com.gengyoubo.mfcl.internal.api.LegacyApiRuntime;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Binds modern host entities to legacy entities created by registered factories
 * and keeps their saved state and position in sync.
 */
public final class ApiEntityHosts implements LegacyEntityHosts {
    private final ModernContentBridge content;
    private final LegacyApiRuntime runtime;
    /**
     * Guarded by synchronizing on the map itself; one factory per exact legacy class name.
     */
    private final Map<String, Factory> factories = new HashMap<>();
    /**
     * Guava weak keys compare hosts by identity and let an entry vanish once its host is no longer
     * referenced; only bind adds entries.
     */
    private final Map<Entity, Object> originals = new MapMaker().weakKeys().makeMap();

    public ApiEntityHosts(ModernContentBridge content, LegacyApiRuntime runtime) {
        this.content = content;
        this.runtime = runtime;
    }

    @Override
    public AutoCloseable register(String legacyClass, Factory factory) {
        // Registration is refused once the runtime is closed, and a blank or already registered
        // name fails instead of replacing the earlier factory.
        if (!runtime.isOpen()) {
            throw new IllegalStateException("Legacy runtime is closed");
        }
        Objects.requireNonNull(legacyClass);
        Objects.requireNonNull(factory);
        if (legacyClass.isBlank()) {
            throw new IllegalArgumentException("Empty legacy entity class");
        }
        synchronized (factories) {
            if (factories.putIfAbsent(legacyClass, factory) != null) {
                throw new IllegalStateException("Entity host already registered: " + legacyClass);
            }
        }
        // The two-argument remove drops the entry only while it still maps to this factory, so
        // closing the handle again after the name was registered anew leaves the newer factory in
        // place.
        return () -> {
            synchronized (factories) {
                factories.remove(legacyClass, factory);
            }
        };
    }

    /**
     * The handle must be an Entity whose m_9236_() is a ServerLevel for which m_7654_().m_18695_()
     * holds; anything else gets IllegalArgumentException, which is what lets callers cast the
     * handle to Entity afterwards.
     */
    private ServerLevel level(Object value) {
        if (!(value instanceof Entity entity)
                || !(entity.m_9236_() instanceof ServerLevel level)
                || !level.m_7654_().m_18695_()) {
            throw new IllegalArgumentException("Expected an entity on its owning server thread");
        }
        return level;
    }

    /**
     * Returns null when no factory is registered for the object's class or the factory itself
     * returns null, and a positioned, bound host otherwise.
     */
    public Entity create(ServerLevel level, Object original) throws Exception {
        Factory factory;
        synchronized (factories) {
            // Matching uses the runtime class name, so a subclass of a registered legacy class
            // finds no factory.
            factory = factories.get(original.getClass().getName());
        }
        if (factory == null) {
            return null;
        }
        // The borrowed view's validity check is true only while factory.create runs; the finally
        // clears the flag even when the factory throws, so a view the factory keeps reports
        // invalid afterwards.
        AtomicBoolean valid = new AtomicBoolean(true);
        Object result;
        try {
            result = factory.create(level, runtime.borrowed(original, valid::get));
        } finally {
            valid.set(false);
        }
        if (result == null) {
            return null;
        }
        // A host from another level, one already added to the world, or one for which m_213877_()
        // is true is rejected; nothing has been bound at this point.
        if (!(result instanceof Entity host)
                || host.m_9236_() != level
                || host.isAddedToWorld()
                || host.m_213877_()) {
            throw new IllegalArgumentException(
                    "Entity host factory must return an unspawned entity in the requested world");
        }
        // Position, rotation and motion come from the legacy state before bind, so the host starts
        // where the legacy entity is.
        LegacyEntityHosting.State state = content.services().entityHosting().state(original);
        host.m_7678_(state.x(), state.y(), state.z(), state.yaw(), state.pitch());
        host.m_20334_(state.motionX(), state.motionY(), state.motionZ());
        bind(host, level, original);
        return host;
    }

    private void bind(Entity host, ServerLevel level, Object original) throws Exception {
        LegacyEntityHosting hosting = content.services().entityHosting();
        // The mapping is stored last, so if adopt or nativeMirror throws the host stays unbound.
        hosting.adopt(original, content.services().worlds().bound(level),
                host.m_20148_(), host.m_19879_());
        hosting.nativeMirror(original);
        originals.put(host, original);
    }

    /**
     * Unlike the API methods this skips the level() check and accepts null, returning null for it
     * or for an unbound host.
     */
    public Object raw(Entity host) {
        return host == null ? null : originals.get(host);
    }

    @Override
    public Optional<LegacyObject> original(Object handle) {
        level(handle);
        Entity host = (Entity) handle;
        Object original = originals.get(host);
        // The view stays valid only while the runtime is open, the host is not m_213877_(), and
        // the map still holds this same original for the host; once the weak entry is gone the
        // check fails.
        return Optional.ofNullable(original == null ? null : runtime.borrowed(
                original, () -> runtime.isOpen() && !host.m_213877_()
                        && originals.get(host) == original));
    }

    @Override
    public byte[] save(Object handle) {
        level(handle);
        Object original = originals.get((Entity) handle);
        if (original == null) {
            throw new IllegalStateException("Host has no bound legacy entity");
        }
        return runtime.call("ENTITY_HOST_SAVE", original.getClass().getName(),
                () -> content.services().entityHosting().save(original));
    }

    @Override
    public void restore(Object handle, String legacyClass, byte[] nbt) {
        ServerLevel level = level(handle);
        Entity host = (Entity) handle;
        Objects.requireNonNull(legacyClass);
        Objects.requireNonNull(nbt);
        // A host can be bound only once, so restoring onto a bound host fails before any legacy
        // work runs.
        if (originals.containsKey(host)) {
            throw new IllegalStateException("Host already has a legacy entity");
        }
        // The bytes are cloned so later changes to the caller's array cannot reach the restore.
        // After binding, sync writes the host's current position, motion and rotation onto the
        // restored entity.
        runtime.call("ENTITY_HOST_RESTORE", legacyClass, () -> {
            Object original = content.services().entityHosting().restore(
                    content.services().worlds().bound(level), legacyClass, nbt.clone());
            bind(host, level, original);
            sync(host);
            return null;
        });
    }

    @Override
    public void sync(Object handle) {
        level(handle);
        Entity host = (Entity) handle;
        Object original = originals.get(host);
        if (original == null) {
            throw new IllegalStateException("Host has no bound legacy entity");
        }
        runtime.call("ENTITY_HOST_SYNC", original.getClass().getName(), () -> {
            LegacyEntityHosting hosting = content.services().entityHosting();
            Vec3 motion = host.m_20184_();
            // The living path needs both sides to be living: the host a LivingEntity and the
            // original an instance of EntityLivingBase as loaded by the legacy loader; it also
            // passes living.m_21223_(). Any other pairing uses nativeState without that value.
            if (host instanceof LivingEntity living && content.services().loader()
                    .loadClass("net.minecraft.entity.EntityLivingBase").isInstance(original)) {
                hosting.nativeLivingState(original, host.m_20185_(), host.m_20186_(), host.m_20189_(),
                        motion.f_82479_, motion.f_82480_, motion.f_82481_,
                        host.m_146908_(), host.m_146909_(), living.m_21223_());
            } else {
                hosting.nativeState(original, host.m_20185_(), host.m_20186_(), host.m_20189_(),
                        motion.f_82479_, motion.f_82480_, motion.f_82481_,
                        host.m_146908_(), host.m_146909_());
            }
            return null;
        });
    }
}
