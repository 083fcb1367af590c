/*
 * Saves, reloads and removes legacy entities, handling mirrors of host entities differently from
 * ordinary ones. For a mirror, write stores only the legacy type id and a string from the host
 * under the key DATA. read turns such a tag into a fresh mirror and remembers the string in
 * RESTORED, and spawn later consumes that entry and asks the host to restore the entity at the
 * mirror's position and name. For ordinary entities, write, read and remove fall back to the
 * normal legacy calls.
 */
package github.com.gengyoubo.mfcl.bridge;

import com.google.common.collect.MapMaker;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

public final class LegacyEntityCapture {
    private static final String DATA = "mfcl:captured_host_entity";
    /**
     * Weak keys stop restored entities that are never spawned from being held in memory.
     */
    private static final Map<Object, String> RESTORED = new MapMaker().weakKeys().makeMap();

    private LegacyEntityCapture() {
    }

    /**
     * For mirrors, returns false and leaves tag unchanged when the host has no data for the UUID
     * or the type has no registered id; otherwise it writes two strings and returns true.
     */
    public static boolean write(Object entity, Object tag) throws Exception {
        ClassLoader loader = entity.getClass().getClassLoader();
        Class<?> entity13 = loader.loadClass("net.minecraft.entity.Entity");
        if (!LegacyEntityHooks.isMirror(entity)) {
            return (Boolean) entity13.getMethod("func_98035_c",
                    loader.loadClass("net.minecraft.nbt.NBTTagCompound")).invoke(entity, tag);
        }
        HostWorldAccess host = LegacyWorlds.access(entity13.getField("field_70170_p").get(entity));
        String captured = host.entityData((UUID) entity13.getMethod("func_110124_au").invoke(entity));
        if (captured == null) {
            return false;
        }
        String id = (String) loader.loadClass("net.minecraft.entity.EntityList")
                .getMethod("func_75621_b", entity13).invoke(null, entity);
        if (id == null) {
            return false;
        }
        Class<?> compound = loader.loadClass("net.minecraft.nbt.NBTTagCompound");
        compound.getMethod("func_74778_a", String.class, String.class).invoke(tag, "id", id);
        compound.getMethod("func_74778_a", String.class, String.class).invoke(tag, DATA, captured);
        return true;
    }

    public static Object read(Object tag, Object world) throws Exception {
        ClassLoader loader = world.getClass().getClassLoader();
        Class<?> compound = loader.loadClass("net.minecraft.nbt.NBTTagCompound");
        String captured = (String) compound.getMethod("func_74779_i", String.class).invoke(tag, DATA);
        // An empty captured string marks a tag saved the ordinary way, which is loaded by
        // func_75615_a.
        if (captured.isEmpty()) {
            return loader.loadClass("net.minecraft.entity.EntityList").getMethod(
                    "func_75615_a", compound, loader.loadClass("net.minecraft.world.World"))
                    .invoke(null, tag, world);
        }
        String id = (String) compound.getMethod("func_74779_i", String.class).invoke(tag, "id");
        // The saved id is resolved through the static map field_75625_b, and an unknown id throws
        // instead of returning null.
        Class<?> type = (Class<?>) ((Map<?, ?>) loader.loadClass("net.minecraft.entity.EntityList")
                .getField("field_75625_b").get(null)).get(id);
        if (type == null) {
            throw new IllegalStateException("Captured host entity has no original type: " + id);
        }
        // Pos is read as a list of tag type 6, and its first three doubles become x, y and z. The
        // rest of the mirror is placeholders: a random UUID, an empty name, zero motion, width 0.6
        // and height 1.8.
        Object position = compound.getMethod("func_150295_c", String.class, int.class)
                .invoke(tag, "Pos", 6);
        Method getDouble = position.getClass().getMethod("func_150309_d", int.class);
        HostWorldAccess.Entity mirror = new HostWorldAccess.Entity(UUID.randomUUID(), type.getName(), "",
                (Double) getDouble.invoke(position, 0), (Double) getDouble.invoke(position, 1),
                (Double) getDouble.invoke(position, 2), 0.0D, 0.0D, 0.0D, 0.0F, 0.6F, 1.8F,
                false, true);
        Object entity = LegacyEntityAccess.mirror(LegacyWorlds.items(world), world, mirror, null);
        RESTORED.put(entity, captured);
        return entity;
    }

    /**
     * For mirrors, the host removes the entity by UUID first, and then the local copy is marked
     * with field_70128_L.
     */
    public static void remove(Object entity) throws Exception {
        ClassLoader loader = entity.getClass().getClassLoader();
        Class<?> entity13 = loader.loadClass("net.minecraft.entity.Entity");
        if (!LegacyEntityHooks.isMirror(entity)) {
            entity13.getMethod("func_70106_y").invoke(entity);
            return;
        }
        LegacyWorlds.access(entity13.getField("field_70170_p").get(entity))
                .removeEntity((UUID) entity13.getMethod("func_110124_au").invoke(entity));
        entity13.getField("field_70128_L").setBoolean(entity, true);
    }

    /**
     * Returns null for entities that did not come from read, so the caller can handle them
     * normally. The entry is removed before restoring, so each restore is attempted at most once,
     * and a host rejection throws.
     */
    static Boolean spawn(Object world, Object entity) throws Exception {
        String captured = RESTORED.remove(entity);
        if (captured == null) {
            return null;
        }
        ClassLoader loader = entity.getClass().getClassLoader();
        Class<?> entity13 = loader.loadClass("net.minecraft.entity.Entity");
        Class<?> living = loader.loadClass("net.minecraft.entity.EntityLiving");
        String name = living.isInstance(entity)
                ? (String) living.getMethod("func_94057_bL").invoke(entity) : "";
        if (!LegacyWorlds.access(world).restoreEntity(captured,
                entity13.getField("field_70165_t").getDouble(entity),
                entity13.getField("field_70163_u").getDouble(entity),
                entity13.getField("field_70161_v").getDouble(entity), name)) {
            throw new IllegalStateException("Host rejected captured entity restoration");
        }
        return true;
    }
}
