/*
 * Hosts one instance of the legacy entity class, loaded through the services' class loader, and
 * drives it entirely by reflection. The constructor resolves every field and method handle once.
 * Each public operation then runs inside services.items().inLegacy. Callers bind an entity with
 * restore or adopt, advance it with tick (authoritative) or follow (mirrored position), and export
 * it through state, save, spawnData and watcher. render turns it into vertex primitives. The
 * clientUpdateFailures set and the renderersLoaded flag are instance state that persists across
 * calls for every hosted entity.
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

/** Owns one real Forge Entity and drives it through reflection. */
public final class LegacyEntityHosting {
    /**
     * Supplies the class loader used for every lookup and the items().inLegacy wrapper that every
     * public method runs its work in.
     */
    private final LegacyServices services;
    private final Class<?> entity, world, nbt, packet, spawnData;
    private final Field posX, posY, posZ, lastX, lastY, lastZ, prevX, prevY, prevZ, motionX, motionY, motionZ;
    private final Field yaw, pitch, prevYaw, prevPitch, width, height, dead, ticks, worldField, addedToChunk, uniqueId;
    private final Method update, setPosition, collidable, writeNbt, readNbt, setId, watcher;
    /**
     * Holds the entity classes whose update call threw inside follow. The weak keys let an
     * unloaded class be collected rather than being held here.
     */
    private final Set<Class<?>> clientUpdateFailures = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Set by the first render call after it registers mod renderers, and never reset, so that
     * registration happens once per hosting object.
     */
    private boolean renderersLoaded;

    /**
     * Snapshot of an entity returned by state and tick, with collidable taken from a method call
     * rather than a field.
     */
    public record State(double x, double y, double z, double motionX, double motionY, double motionZ, float yaw, float pitch, float width, float height, boolean dead, boolean collidable) {}

    /**
     * Throws if any class, field or method is missing, so a hosting object only exists with every
     * handle resolved. getField finds public members only.
     */
    LegacyEntityHosting(LegacyServices services) throws Exception {
        this.services = services;
        ClassLoader loader = services.loader();
        entity = loader.loadClass("net.minecraft.entity.Entity"); world = loader.loadClass("net.minecraft.world.World");
        nbt = loader.loadClass("net.minecraft.nbt.NBTTagCompound"); packet = loader.loadClass("net.minecraft.network.PacketBuffer");
        spawnData = loader.loadClass("cpw.mods.fml.common.registry.IEntityAdditionalSpawnData");
        posX = entity.getField("field_70165_t"); posY = entity.getField("field_70163_u"); posZ = entity.getField("field_70161_v");
        lastX = entity.getField("field_70142_S"); lastY = entity.getField("field_70137_T"); lastZ = entity.getField("field_70136_U");
        prevX = entity.getField("field_70169_q"); prevY = entity.getField("field_70167_r"); prevZ = entity.getField("field_70166_s");
        motionX = entity.getField("field_70159_w"); motionY = entity.getField("field_70181_x"); motionZ = entity.getField("field_70179_y");
        yaw = entity.getField("field_70177_z"); pitch = entity.getField("field_70125_A");
        prevYaw = entity.getField("field_70126_B"); prevPitch = entity.getField("field_70127_C");
        width = entity.getField("field_70130_N"); height = entity.getField("field_70131_O");
        dead = entity.getField("field_70128_L"); ticks = entity.getField("field_70173_aa");
        worldField = entity.getField("field_70170_p"); addedToChunk = entity.getField("field_70175_ag");
        // uniqueId is the only field looked up as declared on the entity class itself, so it needs
        // setAccessible before set can write it.
        uniqueId = entity.getDeclaredField("field_96093_i"); uniqueId.setAccessible(true);
        update = entity.getMethod("func_70071_h_");
        setPosition = entity.getMethod("func_70107_b", double.class, double.class, double.class);
        collidable = entity.getMethod("func_70067_L"); writeNbt = entity.getMethod("func_70109_d", nbt);
        readNbt = entity.getMethod("func_70020_e", nbt); setId = entity.getMethod("func_145769_d", int.class);
        watcher = entity.getMethod("func_70096_w");
    }

    public boolean isEntity(Object value) { return entity.isInstance(value); }
    public String type(Object value) { return value.getClass().getName(); }

    /**
     * Assigns the external UUID and numeric id, binds the world, and sets the addedToChunk flag to
     * true, all in one legacy call.
     */
    public void adopt(Object value, Object boundWorld, UUID id, int entityId) throws Exception {
        services.items().inLegacy(() -> {
            uniqueId.set(value, id); setId.invoke(value, entityId);
            worldField.set(value, boundWorld); addedToChunk.setBoolean(value, true); return null;
        });
    }

    /**
     * Reads fields without writing any. The collidable value comes from invoking the entity's
     * method, so it can reflect subclass logic.
     */
    public State state(Object value) throws Exception {
        return services.items().inLegacy(() -> new State(posX.getDouble(value), posY.getDouble(value),
                posZ.getDouble(value), motionX.getDouble(value), motionY.getDouble(value), motionZ.getDouble(value),
                yaw.getFloat(value), pitch.getFloat(value), width.getFloat(value), height.getFloat(value),
                dead.getBoolean(value), (Boolean) collidable.invoke(value)));
    }

    /**
     * The world field is reassigned on every tick, so an entity always updates against the world
     * passed in. Last position and previous rotation are saved, and the tick counter is
     * incremented, before the update runs.
     */
    public State tick(Object boundWorld, Object value) throws Exception {
        return services.items().inLegacy(() -> {
            worldField.set(value, boundWorld); remember(value); ticks.setInt(value, ticks.getInt(value) + 1);
            // Refresh the creature's and living entity's targets in the bound world before the update.
            LegacyWorlds.beginEntityQueries(boundWorld);
            try {
                Class<?> creature = services.loader().loadClass("net.minecraft.entity.EntityCreature");
                if (creature.isInstance(value)) LegacyWorlds.refreshEntity(boundWorld, creature.getMethod("func_70777_m").invoke(value));
                Class<?> living = services.loader().loadClass("net.minecraft.entity.EntityLiving");
                if (living.isInstance(value)) LegacyWorlds.refreshEntity(boundWorld, living.getMethod("func_70638_az").invoke(value));
                // Motion is committed only when the update returns normally. The finally block
                // clears the world's entity queries even when a refresh or the update throws.
                update.invoke(value); LegacyWorlds.commitEntityMotion(boundWorld);
            } finally { LegacyWorlds.clearEntityQueries(boundWorld); }
            // The snapshot is taken after the update, so it reports the new position and the dead
            // flag.
            return state(value);
        });
    }

    /**
     * Copies the current position into the last fields and the rotation into the previous fields.
     * It leaves the previous position alone, which only follow copies.
     */
    private void remember(Object value) throws IllegalAccessException {
        lastX.setDouble(value, posX.getDouble(value)); lastY.setDouble(value, posY.getDouble(value)); lastZ.setDouble(value, posZ.getDouble(value));
        prevYaw.setFloat(value, yaw.getFloat(value)); prevPitch.setFloat(value, pitch.getFloat(value));
    }

    /**
     * Mirrors an entity whose position comes from outside. History is saved before the update, and
     * the supplied position is applied after it.
     */
    public void follow(Object boundWorld, Object value, double x, double y, double z, float yawValue, float pitchValue) throws Exception {
        services.items().inLegacy(() -> {
            worldField.set(value, boundWorld); remember(value);
            prevX.setDouble(value, posX.getDouble(value)); prevY.setDouble(value, posY.getDouble(value)); prevZ.setDouble(value, posZ.getDouble(value));
            ticks.setInt(value, ticks.getInt(value) + 1);
            // The original client update runs each tick until it fails once for a class;
            // afterwards entities of that class are only positioned.
            if (!clientUpdateFailures.contains(value.getClass()))
                try { update.invoke(value); }
                catch (InvocationTargetException failure) {
                    // Only exceptions thrown by the update itself are recorded. Other reflective
                    // errors propagate to the caller.
                    clientUpdateFailures.add(value.getClass());
                    LogUtils.getLogger().warn(
                            "MFCL original client update of {} failed; it is only positioned from now on",
                            value.getClass().getName(), failure.getCause());
                }
            // Applied after the update, so the supplied coordinates and rotation override anything
            // the update changed.
            setPosition.invoke(value, x, y, z); yaw.setFloat(value, yawValue); pitch.setFloat(value, pitchValue);
            // Forced back to false so a mirrored entity stays alive even if its own update marked
            // it dead.
            dead.setBoolean(value, false);
            return null;
        });
    }

    /**
     * Writes the entity into a fresh tag and returns the compressed bytes produced by a static
     * method on the stream tools class.
     */
    public byte[] save(Object value) throws Exception {
        return services.items().inLegacy(() -> {
            Object tag = nbt.getConstructor().newInstance(); writeNbt.invoke(value, tag);
            return (byte[]) services.loader().loadClass("net.minecraft.nbt.CompressedStreamTools")
                    .getMethod("func_74798_a", nbt).invoke(null, tag);
        });
    }

    /**
     * Inverse of save. The type is the class name that the type method reports.
     */
    public Object restore(Object boundWorld, String type, byte[] data) throws Exception {
        return services.items().inLegacy(() -> {
            Class<?> original = services.loader().loadClass(type);
            // Checked before construction, so a class outside the entity hierarchy is never
            // instantiated.
            if (!entity.isAssignableFrom(original)) throw new IllegalArgumentException("Not an original entity: " + type);
            Object value = original.getConstructor(world).newInstance(boundWorld);
            Class<?> tracker = services.loader().loadClass("net.minecraft.nbt.NBTSizeTracker");
            Object tag = services.loader().loadClass("net.minecraft.nbt.CompressedStreamTools")
                    .getMethod("func_152457_a", byte[].class, tracker)
                    .invoke(null, data, tracker.getConstructor(long.class).newInstance(8L * 1024 * 1024));
            readNbt.invoke(value, tag); return value;
        });
    }

    /**
     * Returns an empty array when the entity does not implement the spawn-data interface. The
     * ByteBuf class is loaded from the buffer's own loader, so the method signature matches the
     * buffer's type.
     */
    public byte[] spawnData(Object value) throws Exception {
        return services.items().inLegacy(() -> {
            if (!spawnData.isInstance(value)) return new byte[0];
            Object buffer = buffer(null); spawnData.getMethod("writeSpawnData", buffer.getClass().getClassLoader().loadClass("io.netty.buffer.ByteBuf")).invoke(value, buffer);
            return bytes(buffer);
        });
    }

    public void spawnData(Object value, byte[] data) throws Exception {
        services.items().inLegacy(() -> {
            // Skips empty data, which matches the empty array the writer produces for entities
            // without spawn data.
            if (!spawnData.isInstance(value) || data.length == 0) return null;
            Object buffer = buffer(data); spawnData.getMethod("readSpawnData", buffer.getClass().getClassLoader().loadClass("io.netty.buffer.ByteBuf")).invoke(value, buffer);
            return null;
        });
    }

    /**
     * Returns null when there is nothing to send, and an encoded byte array otherwise.
     */
    public byte[] watcher(Object value, boolean force) throws Exception {
        return services.items().inLegacy(() -> {
            // Changed watcher entries are marked clean; all entries are written when changed or forced.
            Object data = watcher.invoke(value); Class<?> type = data.getClass();
            boolean changed = (Boolean) type.getMethod("func_75684_a").invoke(data);
            // The clean-marking runs before the force check, so a forced call also clears the
            // changed state.
            if (changed) type.getMethod("func_75688_b").invoke(data);
            if (!changed && !force) return null;
            // Wraps a fresh growable buffer in a packet buffer so the static encoder can write
            // into it.
            Object buffer = packet.getConstructor(services.loader().loadClass("io.netty.buffer.ByteBuf")).newInstance(buffer(null));
            type.getMethod("func_151507_a", List.class, packet).invoke(null, type.getMethod("func_75685_c").invoke(data), buffer);
            return bytes(buffer);
        });
    }

    /**
     * An empty array is ignored. When the decoder returns null, nothing is applied to the entity.
     */
    public void watcher(Object value, byte[] bytes) throws Exception {
        services.items().inLegacy(() -> {
            if (bytes.length == 0) return null;
            Object data = watcher.invoke(value); Class<?> type = data.getClass();
            Object buffer = packet.getConstructor(services.loader().loadClass("io.netty.buffer.ByteBuf")).newInstance(buffer(bytes));
            Object values = type.getMethod("func_151508_b", packet).invoke(null, buffer);
            if (values != null) type.getMethod("func_75687_a", List.class).invoke(data, values);
            return null;
        });
    }

    /**
     * With no player, a static damage source field is used. Otherwise a factory that takes the
     * player builds the source.
     */
    public boolean hurt(Object value, Object playerActor, float amount) throws Exception {
        return (Boolean) services.items().inLegacy(() -> {
            Class<?> source = services.loader().loadClass("net.minecraft.util.DamageSource");
            Object damage = playerActor == null ? source.getField("field_76377_j").get(null)
                    : source.getMethod("func_76365_a", services.loader().loadClass("net.minecraft.entity.player.EntityPlayer")).invoke(null, playerActor);
            // Returns the boolean result of the entity's damage method.
            return ((Boolean) entity.getMethod("func_70097_a", source, float.class).invoke(value, damage, amount)).booleanValue();
        });
    }

    public List<LegacyVertexStream.Primitive> render(Object value, double x, double y, double z, float yawValue, float partialTick) throws Exception {
        return services.items().inLegacy(() -> {
            ClassLoader loader = services.loader();
            Class<?> managerType = loader.loadClass("net.minecraft.client.renderer.entity.RenderManager");
            Object manager = managerType.getField("field_78727_a").get(null);
            // Mod entity renderers are loaded into the manager only once.
            if (!renderersLoaded) {
                // Fills the manager's renderer map from the registry. This happens only on the
                // first render call.
                Object registry = loader.loadClass("cpw.mods.fml.client.registry.RenderingRegistry").getMethod("instance").invoke(null);
                registry.getClass().getMethod("loadEntityRenderers", Map.class).invoke(registry, managerType.getField("field_78729_o").get(manager));
                renderersLoaded = true;
            }
            Class<?> mc = loader.loadClass("net.minecraft.client.Minecraft"); Object client = mc.getMethod("func_71410_x").invoke(null);
            // Each manager field is copied from the client only while it is null, so existing
            // values are kept.
            if (managerType.getField("field_78724_e").get(manager) == null) managerType.getField("field_78724_e").set(manager, mc.getField("field_71446_o").get(client));
            if (managerType.getField("field_78733_k").get(manager) == null) managerType.getField("field_78733_k").set(manager, mc.getField("field_71474_y").get(client));
            Object render = managerType.getMethod("func_78713_a", this.entity).invoke(manager, value);
            // Returns an empty list when the manager has no renderer for this entity.
            if (render == null) return List.of();
            // The frame is closed by try-with-resources even if rendering throws. It is translated
            // by the negated coordinates that are also handed to the renderer.
            try (LegacyWorldGraphics.Frame frame = LegacyWorldGraphics.begin()) {
                LegacyWorldGraphics.translate(-x, -y, -z);
                loader.loadClass("net.minecraft.client.renderer.entity.Render")
                        .getMethod("func_76986_a", this.entity, double.class, double.class, double.class, float.class, float.class)
                        .invoke(render, value, x, y, z, yawValue, partialTick);
                return services.items().resolveIcons(frame.primitives());
            }
        });
    }

    /**
     * A null argument creates a new empty buffer. Otherwise the given array is wrapped.
     */
    private Object buffer(byte[] data) throws Exception {
        Class<?> unpooled = services.loader().loadClass("io.netty.buffer.Unpooled");
        return data == null ? unpooled.getMethod("buffer").invoke(null) : unpooled.getMethod("wrappedBuffer", byte[].class).invoke(null, (Object) data);
    }
    /**
     * Copies every readable byte into a new array, sized from readableBytes before reading.
     */
    private static byte[] bytes(Object buffer) throws Exception {
        Class<?> type = buffer.getClass().getClassLoader().loadClass("io.netty.buffer.ByteBuf");
        byte[] result = new byte[(Integer) type.getMethod("readableBytes").invoke(buffer)];
        type.getMethod("readBytes", byte[].class).invoke(buffer, (Object) result); return result;
    }
}
