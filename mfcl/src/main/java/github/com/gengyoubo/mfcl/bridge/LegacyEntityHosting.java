/*
 * Wraps entity objects that live in the legacy class loader and drives them only through
 * reflection. The constructor resolves the entity, world, NBT and packet classes and the needed
 * fields and methods once, and every public operation then runs its body inside
 * services.items().inLegacy. Callers adopt or restore an entity against a bound world, advance it
 * with tick or follow, read it back as a State snapshot, and carry it across the boundary as NBT
 * bytes, spawn-data bytes and watcher bytes. render pushes an entity through the legacy renderer
 * and returns the captured primitives. Two pieces of mutable state are shared across calls: the
 * set of entity classes whose client update failed and the flag for one-time renderer loading.
 */
package github.com.gengyoubo.mfcl.bridge;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Reflective access to original legacy entities loaded by the legacy class
 * loader. All calls go through the loaded classes by name, so no cast across
 * class loaders is needed.
 */
public final class LegacyEntityHosting {
    /**
     * Snapshot of one entity read by state(); headYaw and bodyYaw are boxed so that they can be
     * null, which is what state() stores for entities that are not EntityLivingBase.
     */
    public record State(
            double x,
            double y,
            double z,
            double motionX,
            double motionY,
            double motionZ,
            float yaw,
            float pitch,
            float width,
            float height,
            boolean dead,
            boolean collidable,
            boolean burning,
            Float headYaw,
            Float bodyYaw
    ) {
    }

    /**
     * Supplies the legacy class loader and the items helper whose inLegacy wraps every reflective
     * call here.
     */
    private final LegacyServices services;
    private final Class<?> entity;
    private final Class<?> world;
    private final Class<?> nbt;
    private final Class<?> packet;
    private final Class<?> spawnData;
    /**
     * The Field and Method handles are looked up once in the constructor and reused on every call,
     * so a per-call lookup is only done for members of subclasses such as EntityLivingBase.
     */
    private final Field posX;
    private final Field posY;
    private final Field posZ;
    /**
     * lastX/lastY/lastZ and prevYaw/prevPitch are written by remember() before each update, while
     * prevX/prevY/prevZ are written only in follow().
     */
    private final Field lastX;
    private final Field lastY;
    private final Field lastZ;
    private final Field prevX;
    private final Field prevY;
    private final Field prevZ;
    private final Field motionX;
    private final Field motionY;
    private final Field motionZ;
    private final Field yaw;
    private final Field pitch;
    private final Field prevYaw;
    private final Field prevPitch;
    private final Field width;
    private final Field height;
    private final Field dead;
    /**
     * Tick counter that tick() and follow() increment by one before running the entity's update.
     */
    private final Field ticks;
    private final Field worldField;
    private final Field addedToChunk;
    /**
     * Looked up as a declared field rather than a public one, so the constructor makes it
     * accessible before adopt() writes to it.
     */
    private final Field uniqueId;
    private final Method update;
    private final Method setPosition;
    private final Method collidable;
    private final Method writeNbt;
    private final Method readNbt;
    private final Method setId;
    private final Method watcher;
    /** Entity classes whose original client update threw; they are only positioned afterwards. */
    private final Set<Class<?>> clientUpdateFailures = Collections.newSetFromMap(new WeakHashMap<>());
    /** Whether Forge's entity renderers have been loaded into the RenderManager. */
    private boolean renderersLoaded;

    /**
     * Any class, field or method that the legacy loader cannot resolve makes construction throw,
     * so a built instance always holds every handle below.
     */
    LegacyEntityHosting(LegacyServices services) throws Exception {
        this.services = services;
        ClassLoader loader = services.loader();

        entity = loader.loadClass("net.minecraft.entity.Entity");
        world = loader.loadClass("net.minecraft.world.World");
        nbt = loader.loadClass("net.minecraft.nbt.NBTTagCompound");
        packet = loader.loadClass("net.minecraft.network.PacketBuffer");
        spawnData = loader.loadClass("cpw.mods.fml.common.registry.IEntityAdditionalSpawnData");
        posX = entity.getField("field_70165_t");
        posY = entity.getField("field_70163_u");
        posZ = entity.getField("field_70161_v");
        lastX = entity.getField("field_70142_S");
        lastY = entity.getField("field_70137_T");
        lastZ = entity.getField("field_70136_U");
        prevX = entity.getField("field_70169_q");
        prevY = entity.getField("field_70167_r");
        prevZ = entity.getField("field_70166_s");
        motionX = entity.getField("field_70159_w");
        motionY = entity.getField("field_70181_x");
        motionZ = entity.getField("field_70179_y");
        yaw = entity.getField("field_70177_z");
        pitch = entity.getField("field_70125_A");
        prevYaw = entity.getField("field_70126_B");
        prevPitch = entity.getField("field_70127_C");
        width = entity.getField("field_70130_N");
        height = entity.getField("field_70131_O");
        dead = entity.getField("field_70128_L");
        ticks = entity.getField("field_70173_aa");
        worldField = entity.getField("field_70170_p");
        addedToChunk = entity.getField("field_70175_ag");
        // getDeclaredField only searches the entity class itself and ignores visibility;
        // setAccessible is needed because the field may be non-public.
        uniqueId = entity.getDeclaredField("field_96093_i");
        uniqueId.setAccessible(true);
        update = entity.getMethod("func_70071_h_");
        setPosition = entity.getMethod("func_70107_b", double.class, double.class, double.class);
        collidable = entity.getMethod("func_70067_L");
        writeNbt = entity.getMethod("func_70109_d", nbt);
        readNbt = entity.getMethod("func_70020_e", nbt);
        setId = entity.getMethod("func_145769_d", int.class);
        watcher = entity.getMethod("func_70096_w");
    }

    public boolean isEntity(Object value) {
        // Checked against the Entity class from the legacy loader, so objects of same-named
        // classes from another loader do not match.
        return entity.isInstance(value);
    }

    public String type(Object value) {
        // The runtime class name returned here is the form restore() expects as its type argument.
        return value.getClass().getName();
    }

    public String name(Object value) throws Exception {
        // Returns null unless the value is an EntityLiving and func_94056_bM reports true; only
        // then is func_94057_bL read as the name.
        return services.items().inLegacy(() -> {
            Class<?> living = services.loader().loadClass("net.minecraft.entity.EntityLiving");
            if (!living.isInstance(value) || !(boolean) living.getMethod("func_94056_bM").invoke(value)) return null;
            return (String) living.getMethod("func_94057_bL").invoke(value);
        });
    }

    public void position(Object value, double x, double y, double z) throws Exception {
        services.items().inLegacy(() -> {
            // Only the position is set; rotation, motion and the last or previous fields stay
            // untouched.
            setPosition.invoke(value, x, y, z);
            return null;
        });
    }


    /**
     * Same frame write as nativeState, followed by a health value passed to func_70606_j on
     * EntityLivingBase, which is looked up on every call.
     */
    public void nativeLivingState(Object value, double x, double y, double z, double mx, double my, double mz, float yRot, float xRot, float health) throws Exception {
        services.items().inLegacy(() -> {
            setPosition.invoke(value, x, y, z);
            yaw.setFloat(value, yRot);
            pitch.setFloat(value, xRot);
            motionX.setDouble(value, mx);
            motionY.setDouble(value, my);
            motionZ.setDouble(value, mz);
            // The health call is not guarded by an instance check, so a value that is not an
            // EntityLivingBase makes invoke throw after position, rotation and motion have already
            // been written.
            services.loader().loadClass("net.minecraft.entity.EntityLivingBase")
                    .getMethod("func_70606_j", float.class)
                    .invoke(value, health);
            return null;
        });
    }

    /**
     * Apply one already-authored frame without invoking original AI.
     */
    public void nativeState(Object value, double x, double y, double z, double mx, double my, double mz, float yRot, float xRot) throws Exception {
        services.items().inLegacy(() -> {
            setPosition.invoke(value, x, y, z);
            yaw.setFloat(value, yRot);
            pitch.setFloat(value, xRot);
            motionX.setDouble(value, mx);
            motionY.setDouble(value, my);
            motionZ.setDouble(value, mz);
            return null;
        });
    }

    /**
     * Delegates entirely to LegacyEntityHooks.mirrored; nothing in this class reads its effect.
     */
    public void nativeMirror(Object value) {
        LegacyEntityHooks.mirrored(value);
    }

    /**
     * Install the MFCL-owned identity and world binding on an original entity.
     */
    public void adopt(Object value, Object boundWorld, UUID id, int entityId) throws Exception {
        services.items().inLegacy(() -> {
            // Identity, numeric id and world are installed together, and addedToChunk is set to
            // true at the same time.
            uniqueId.set(value, id);
            setId.invoke(value, entityId);
            worldField.set(value, boundWorld);
            addedToChunk.setBoolean(value, true);
            return null;
        });
    }

    public State state(Object value) throws Exception {
        // Reads every field in one pass inside inLegacy, so the snapshot comes from a single
        // moment of the entity.
        return services.items().inLegacy(() -> {
            Class<?> living = services.loader().loadClass("net.minecraft.entity.EntityLivingBase");
            boolean isLiving = living.isInstance(value);
            return new State(
                    posX.getDouble(value),
                    posY.getDouble(value),
                    posZ.getDouble(value),
                    motionX.getDouble(value),
                    motionY.getDouble(value),
                    motionZ.getDouble(value),
                    yaw.getFloat(value),
                    pitch.getFloat(value),
                    width.getFloat(value),
                    height.getFloat(value),
                    dead.getBoolean(value),
                    (boolean) collidable.invoke(value),
                    (boolean) entity.getMethod("func_70027_ad").invoke(value),
                    isLiving ? living.getField("field_70759_as").getFloat(value) : null,
                    isLiving ? living.getField("field_70761_aq").getFloat(value) : null
            );
        });
    }

    /** Set head and body yaw of a living entity, keeping the old values as the previous ones. */
    public void look(Object value, float head, float body) throws Exception {
        services.items().inLegacy(() -> {
            Class<?> living = services.loader().loadClass("net.minecraft.entity.EntityLivingBase");
            // Values that are not EntityLivingBase are ignored silently.
            if (!living.isInstance(value)) return null;
            Field headYaw = living.getField("field_70759_as");
            Field bodyYaw = living.getField("field_70761_aq");
            // The current head and body yaw are copied into the other two fields before being
            // overwritten, so those fields keep the pre-call values; for example head 10 set to 30
            // leaves 10 in the first copy and 30 as current.
            living.getField("field_70758_at").setFloat(value, headYaw.getFloat(value));
            living.getField("field_70760_ar").setFloat(value, bodyYaw.getFloat(value));
            headYaw.setFloat(value, head);
            bodyYaw.setFloat(value, body);
            return null;
        });
    }

    /**
     * Move one original entity by one game tick.
     */
    public State tick(Object boundWorld, Object value) throws Exception {
        return services.items().inLegacy(() -> {
            // The world is rebound on every tick, so an entity can be moved between bound worlds
            // between ticks.
            worldField.set(value, boundWorld);
            // remember runs before the update, so the last position and previous rotation describe
            // the entity as it was before this tick.
            remember(value);
            // A counter of 41 becomes 42 before the update runs.
            ticks.setInt(value, ticks.getInt(value) + 1);
            // Refresh the entity's current target and attack target in the bound world before updating.
            LegacyWorlds.beginEntityQueries(boundWorld);
            // clearEntityQueries sits in finally so that a throwing update still ends the query
            // scope opened above; commitEntityMotion only runs when the update returns normally.
            try {
                Class<?> creature = services.loader().loadClass("net.minecraft.entity.EntityCreature");
                if (creature.isInstance(value)) {
                    // The value returned by func_70777_m is refreshed in the bound world first,
                    // then the one from func_70638_az for EntityLiving, and only then does the
                    // update run.
                    LegacyWorlds.refreshEntity(boundWorld, creature.getMethod("func_70777_m").invoke(value));
                }
                Class<?> living = services.loader().loadClass("net.minecraft.entity.EntityLiving");
                if (living.isInstance(value)) {
                    LegacyWorlds.refreshEntity(boundWorld, living.getMethod("func_70638_az").invoke(value));
                }
                update.invoke(value);
                LegacyWorlds.commitEntityMotion(boundWorld);
            } finally {
                LegacyWorlds.clearEntityQueries(boundWorld);
            }
            // state() opens its own inLegacy call while this one is still active.
            return state(value);
        });
    }

    /**
     * Copies position into the last fields and rotation into the previous rotation fields;
     * prevX/Y/Z are not touched here.
     */
    private void remember(Object value) throws IllegalAccessException {
        lastX.setDouble(value, posX.getDouble(value));
        lastY.setDouble(value, posY.getDouble(value));
        lastZ.setDouble(value, posZ.getDouble(value));
        prevYaw.setFloat(value, yaw.getFloat(value));
        prevPitch.setFloat(value, pitch.getFloat(value));
    }

    /**
     * Run one original client-side entity update, then force the given pose.
     */
    public void follow(Object boundWorld, Object value, double x, double y, double z, float yawValue, float pitchValue) throws Exception {
        // Unlike tick, the given pose is always applied at the end, whatever the original update
        // did.
        services.items().inLegacy(() -> {
            worldField.set(value, boundWorld);
            remember(value);
            // follow also copies position into prevX/Y/Z, which tick leaves alone.
            prevX.setDouble(value, posX.getDouble(value));
            prevY.setDouble(value, posY.getDouble(value));
            prevZ.setDouble(value, posZ.getDouble(value));
            ticks.setInt(value, ticks.getInt(value) + 1);
            // A class whose client update fails once is skipped from then on.
            if (!clientUpdateFailures.contains(value.getClass())) {
                LegacyWorlds.beginClientEntityUpdate();
                try {
                    // Only EntityLivingBase values receive func_70056_a with the target pose and a
                    // final int argument of 1 before the update runs.
                    if (services.loader().loadClass("net.minecraft.entity.EntityLivingBase").isInstance(value)) {
                        entity.getMethod("func_70056_a", double.class, double.class, double.class, float.class, float.class, int.class)
                                .invoke(value, x, y, z, yawValue, pitchValue, 1);
                    }
                    update.invoke(value);
                } catch (InvocationTargetException failure) {
                    // Recorded per runtime class, so one failure makes every later entity of that
                    // class skip the original update; the weak map lets an unused class be
                    // collected.
                    clientUpdateFailures.add(value.getClass());
                    LogUtils.getLogger().warn("MFCL original client update of {} failed; it is only positioned from now on", value.getClass().getName(), failure.getCause());
                } finally {
                    LegacyWorlds.endClientEntityUpdate();
                }
            }
            // The pose is forced after the update, so any movement made by the update is
            // overwritten, and dead is reset to false.
            setPosition.invoke(value, x, y, z);
            yaw.setFloat(value, yawValue);
            pitch.setFloat(value, pitchValue);
            dead.setBoolean(value, false);
            return null;
        });
    }

    /** Deliver an entity status event within a client entity update. */
    public void status(Object value, byte event) throws Exception {
        services.items().inLegacy(() -> {
            // Wrapped in the same begin/end client-update bracket as follow, with end in finally
            // so a throwing handler still closes it.
            LegacyWorlds.beginClientEntityUpdate();
            try {
                entity.getMethod("func_70103_a", byte.class).invoke(value, event);
            } finally {
                LegacyWorlds.endClientEntityUpdate();
            }
            return null;
        });
    }

    public byte[] save(Object value) throws Exception {
        return services.items().inLegacy(() -> {
            // A fresh tag is filled by the entity's writer and then turned into bytes through
            // CompressedStreamTools.func_74798_a; restore() reads these bytes back.
            Object tag = nbt.getConstructor().newInstance();
            writeNbt.invoke(value, tag);
            return (byte[]) services.loader().loadClass("net.minecraft.nbt.CompressedStreamTools")
                    .getMethod("func_74798_a", nbt)
                    .invoke(null, tag);
        });
    }

    public Object restore(Object boundWorld, String type, byte[] data) throws Exception {
        return services.items().inLegacy(() -> {
            Class<?> original = services.loader().loadClass(type);
            // Rejects any loaded class that does not extend Entity before calling its constructor.
            if (!entity.isAssignableFrom(original)) {
                throw new IllegalArgumentException("Not an original entity: " + type);
            }
            // The class must have a public constructor taking the legacy World; the entity is
            // built against the bound world before the saved tag is applied.
            Object value = original.getConstructor(world).newInstance(boundWorld);
            Class<?> tracker = services.loader().loadClass("net.minecraft.nbt.NBTSizeTracker");
            Object tag = services.loader().loadClass("net.minecraft.nbt.CompressedStreamTools")
                    .getMethod("func_152457_a", byte[].class, tracker)
                    .invoke(null, data, tracker.getConstructor(long.class).newInstance(1L << 23));
            // readNbt runs after construction, so the saved tag overwrites what the constructor
            // set up.
            readNbt.invoke(value, tag);
            return value;
        });
    }

    public byte[] spawnData(Object value) throws Exception {
        return services.items().inLegacy(() -> {
            // An empty array means no spawn data, and the reading overload below treats an empty
            // array the same way, so the two stay symmetric.
            if (!spawnData.isInstance(value)) return new byte[0];
            Object buffer = buffer(null);
            // The ByteBuf type is loaded from the buffer's own class loader so that the parameter
            // type matches the object actually passed.
            spawnData.getMethod("writeSpawnData", buffer.getClass().getClassLoader().loadClass("io.netty.buffer.ByteBuf"))
                    .invoke(value, buffer);
            return bytes(buffer);
        });
    }

    public void spawnData(Object value, byte[] data) throws Exception {
        services.items().inLegacy(() -> {
            // Skips entities without spawn data as well as empty input, so bytes from a class
            // without spawn data are simply ignored.
            if (!spawnData.isInstance(value) || data.length == 0) return null;
            Object buffer = buffer(data);
            spawnData.getMethod("readSpawnData", buffer.getClass().getClassLoader().loadClass("io.netty.buffer.ByteBuf"))
                    .invoke(value, buffer);
            return null;
        });
    }

    public byte[] watcher(Object value, boolean force) throws Exception {
        return services.items().inLegacy(() -> {
            Object data = watcher.invoke(value);
            Class<?> type = data.getClass();
            // Checked first, and the call that follows is made whenever something changed, even if
            // this call then returns bytes because of force alone.
            boolean changed = (boolean) type.getMethod("func_75684_a").invoke(data);
            if (changed) type.getMethod("func_75688_b").invoke(data);
            // Three outcomes: changed gives bytes, unchanged with force gives bytes, unchanged
            // without force gives null.
            if (!changed && !force) return null;
            // The packet buffer wraps a fresh growable ByteBuf, and bytes() then copies out
            // whatever the write step put into it.
            Object buffer = packet.getConstructor(services.loader().loadClass("io.netty.buffer.ByteBuf")).newInstance(buffer(null));
            type.getMethod("func_151507_a", java.util.List.class, packet)
                    .invoke(null, type.getMethod("func_75685_c").invoke(data), buffer);
            return bytes(buffer);
        });
    }

    public void watcher(Object value, byte[] bytes) throws Exception {
        services.items().inLegacy(() -> {
            // Empty input leaves the watcher untouched; otherwise the decoded list is applied only
            // when decoding returns a non-null list.
            if (bytes.length == 0) return null;
            Object data = watcher.invoke(value);
            Class<?> type = data.getClass();
            Object buffer = packet.getConstructor(services.loader().loadClass("io.netty.buffer.ByteBuf")).newInstance(buffer(bytes));
            Object values = type.getMethod("func_151508_b", packet).invoke(null, buffer);
            if (values != null) type.getMethod("func_75687_a", java.util.List.class).invoke(data, values);
            return null;
        });
    }

    /**
     * Damage the entity through its original damage code, with a player
     * damage source or, without a player, a fixed static damage source.
     */
    public boolean hurt(Object value, Object playerActor, float amount) throws Exception {
        return (boolean) services.items().inLegacy(() -> {
            Class<?> source = services.loader().loadClass("net.minecraft.util.DamageSource");
            // A null playerActor selects the static field field_76377_j; otherwise func_76365_a
            // builds a source from the player.
            Object damage = playerActor == null
                    ? source.getField("field_76377_j").get(null)
                    : source.getMethod("func_76365_a",
                    services.loader().loadClass("net.minecraft.entity.player.EntityPlayer")).invoke(null, playerActor);
            // The returned flag is whatever the entity's own damage method returns.
            return (boolean) entity.getMethod("func_70097_a", source, float.class).invoke(value, damage, amount);
        });
    }

    /**
     * Invoke the original RenderManager/Render for an entity and convert the
     * captured primitives through item icon resolution.
     */
    public List<LegacyVertexStream.Primitive> render(Object value, double x, double y, double z, float yaw, float partialTick) throws Exception {
        return services.items().inLegacy(() -> {
            ClassLoader loader = services.loader();
            Class<?> managerType = loader.loadClass("net.minecraft.client.renderer.entity.RenderManager");
            Object manager = managerType.getField("field_78727_a").get(null);
            // The flag is set only after loadEntityRenderers returns, so a failing load is tried
            // again on the next render.
            if (!renderersLoaded) {
                // Load Forge-registered entity renderers into the manager once.
                Object registry = loader.loadClass("cpw.mods.fml.client.registry.RenderingRegistry")
                        .getMethod("instance").invoke(null);
                registry.getClass().getMethod("loadEntityRenderers", Map.class)
                        .invoke(registry, managerType.getField("field_78729_o").get(manager));
                renderersLoaded = true;
            }

            // Fill in the manager's client fields from the Minecraft instance when still unset.
            Class<?> mc = loader.loadClass("net.minecraft.client.Minecraft");
            Object client = mc.getMethod("func_71410_x").invoke(null);
            // Each client field is copied only while it is null, so values already set on the
            // manager are kept.
            if (managerType.getField("field_78724_e").get(manager) == null) {
                managerType.getField("field_78724_e").set(manager, mc.getField("field_71446_o").get(client));
            }
            if (managerType.getField("field_78733_k").get(manager) == null) {
                managerType.getField("field_78733_k").set(manager, mc.getField("field_71474_y").get(client));
            }

            Object render = managerType.getMethod("func_78713_a", entity).invoke(manager, value);
            // Entities for which the manager has no renderer produce an empty list and no frame is
            // opened.
            if (render == null) return List.of();
            // The frame is closed by try-with-resources after icons are resolved, including when
            // rendering throws.
            try (LegacyWorldGraphics.Frame frame = LegacyWorldGraphics.begin()) {
                // Translates by the negated offset that is then passed to the render call, so the
                // captured primitives do not carry that offset.
                LegacyWorldGraphics.translate(-x, -y, -z);
                loader.loadClass("net.minecraft.client.renderer.entity.Render")
                        .getMethod("func_76986_a", entity, double.class, double.class, double.class, float.class, float.class)
                        .invoke(render, value, x, y, z, yaw, partialTick);
                return services.items().resolveIcons(frame.primitives());
            }
        });
    }

    /**
     * A null argument gives a new empty growable buffer for writing, while an array is wrapped for
     * reading; both come from the legacy loader's Unpooled.
     */
    private Object buffer(byte[] data) throws Exception {
        Class<?> unpooled = services.loader().loadClass("io.netty.buffer.Unpooled");
        return data == null ? unpooled.getMethod("buffer").invoke(null)
                : unpooled.getMethod("wrappedBuffer", byte[].class).invoke(null, (Object) data);
    }

    /**
     * Copies every readable byte and advances the reader index; a buffer with 12 readable bytes
     * yields a 12-byte array and is left with none readable.
     */
    private static byte[] bytes(Object buffer) throws Exception {
        Class<?> type = buffer.getClass().getClassLoader().loadClass("io.netty.buffer.ByteBuf");
        byte[] result = new byte[(int) type.getMethod("readableBytes").invoke(buffer)];
        type.getMethod("readBytes", byte[].class).invoke(buffer, (Object) result);
        return result;
    }
}
