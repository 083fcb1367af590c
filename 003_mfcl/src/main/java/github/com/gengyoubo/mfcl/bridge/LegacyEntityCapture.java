/*
 * Stores and restores mirror entities in the old NBT format by way of the host world. write asks
 * the host for a data string, keyed by the mirror's UUID, and stores it next to the entity id.
 * read turns such a tag into a new mirror entity and keeps the string in RESTORED. spawn must run
 * later on that same object: it takes the string back out and asks the host to rebuild the entity
 * where the mirror now stands. Entities that are not mirrors, and tags that carry no data string,
 * go through the old EntityList and Entity methods.
 */
package github.com.gengyoubo.mfcl.bridge;

import com.google.common.collect.MapMaker;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

/** Persists captured mirror entities inside old entity NBT and restores them through the host. */
public final class LegacyEntityCapture {
   /**
    * NBT key for the host's data string; read treats an empty value here as an ordinary old
    * entity.
    */
   private static final String DATA = "mfcl:captured_host_entity";
   /**
    * Guava weak keys compare by identity, so each restored object keeps its own entry, and a
    * mirror that is never spawned does not stay in the map.
    */
   private static final Map<Object, String> RESTORED = new MapMaker().weakKeys().makeMap();

   private LegacyEntityCapture() {
   }

   /**
    * For a mirror, returns false and writes nothing when the host has no data for the UUID or
    * EntityList has no id for the entity.
    */
   public static boolean write(Object entity, Object output) throws Exception {
      ClassLoader loader = entity.getClass().getClassLoader();
      Class<?> entityType = loader.loadClass("net.minecraft.entity.Entity");
      if (!LegacyEntityHooks.isMirror(entity)) {
         return (Boolean)entityType
            .getMethod("func_98035_c", loader.loadClass("net.minecraft.nbt.NBTTagCompound"))
            .invoke(entity, output);
      }
      HostWorldAccess host = LegacyWorlds.access(entityType.getField("field_70170_p").get(entity));
      String data = host.entityData((UUID)entityType.getMethod("func_110124_au").invoke(entity));
      if (data == null) {
         return false;
      }
      String id = (String)loader.loadClass("net.minecraft.entity.EntityList")
         .getMethod("func_75621_b", entityType)
         .invoke(null, entity);
      if (id == null) {
         return false;
      }
      Class<?> tag = loader.loadClass("net.minecraft.nbt.NBTTagCompound");
      tag.getMethod("func_74778_a", String.class, String.class).invoke(output, "id", id);
      tag.getMethod("func_74778_a", String.class, String.class).invoke(output, DATA, data);
      return true;
   }

   public static Object read(Object input, Object world) throws Exception {
      ClassLoader loader = world.getClass().getClassLoader();
      Class<?> tag = loader.loadClass("net.minecraft.nbt.NBTTagCompound");
      // An empty string selects the plain EntityList path, so tags written by the non-mirror
      // branch of write still load.
      String data = (String)tag.getMethod("func_74779_i", String.class).invoke(input, DATA);
      if (data.isEmpty()) {
         return loader.loadClass("net.minecraft.entity.EntityList")
            .getMethod("func_75615_a", tag, loader.loadClass("net.minecraft.world.World"))
            .invoke(null, input, world);
      }
      String id = (String)tag.getMethod("func_74779_i", String.class).invoke(input, "id");
      // field_75625_b is read as a map from id string to Class; the class name becomes the draft's
      // type.
      Class<?> originalType = (Class<?>)((Map<?, ?>)loader.loadClass("net.minecraft.entity.EntityList")
            .getField("field_75625_b")
            .get(null))
         .get(id);
      if (originalType == null) {
         throw new IllegalStateException("Captured host entity has no original type: " + id);
      }
      // The first three entries of the "Pos" list become the draft's three coordinates, in the
      // same order.
      Object position = tag.getMethod("func_150295_c", String.class, int.class).invoke(input, "Pos", 6);
      Method axis = position.getClass().getMethod("func_150309_d", int.class);
      // The draft gets a fresh random UUID, not one from the tag; the other values are fixed
      // constants.
      HostWorldAccess.Entity draft = new HostWorldAccess.Entity(
         UUID.randomUUID(),
         originalType.getName(),
         "",
         (Double)axis.invoke(position, 0),
         (Double)axis.invoke(position, 1),
         (Double)axis.invoke(position, 2),
         0.0,
         0.0,
         0.0,
         0.0F,
         0.6F,
         1.8F,
         false,
         true
      );
      Object restored = LegacyEntityAccess.mirror(LegacyWorlds.items(world), world, draft, null);
      // The data waits here until spawn takes it; without this entry spawn returns null and the
      // host never rebuilds the entity.
      RESTORED.put(restored, data);
      return restored;
   }

   public static void remove(Object entity) throws Exception {
      ClassLoader loader = entity.getClass().getClassLoader();
      Class<?> entityType = loader.loadClass("net.minecraft.entity.Entity");
      if (!LegacyEntityHooks.isMirror(entity)) {
         entityType.getMethod("func_70106_y").invoke(entity);
         return;
      }
      LegacyWorlds.access(entityType.getField("field_70170_p").get(entity))
         .removeEntity((UUID)entityType.getMethod("func_110124_au").invoke(entity));
      // A mirror is removed from the host first and then has field_70128_L set directly, not
      // through func_70106_y.
      entityType.getField("field_70128_L").setBoolean(entity, true);
   }

   /**
    * Returns null when the entity did not come from read or was already spawned, so the caller can
    * use its normal path. The entry is removed before the host call, so a second call returns null
    * even if restoreEntity threw. The host receives the entity's current field_70165_t/u/v values
    * and, only for EntityLiving, the func_94057_bL name; other entities send "".
    */
   static Boolean spawn(Object world, Object entity) throws Exception {
      String data = RESTORED.remove(entity);
      if (data == null) {
         return null;
      }
      ClassLoader loader = entity.getClass().getClassLoader();
      Class<?> entityType = loader.loadClass("net.minecraft.entity.Entity");
      Class<?> living = loader.loadClass("net.minecraft.entity.EntityLiving");
      String name = living.isInstance(entity)
         ? (String)living.getMethod("func_94057_bL").invoke(entity)
         : "";
      boolean restored = LegacyWorlds.access(world)
         .restoreEntity(
            data,
            entityType.getField("field_70165_t").getDouble(entity),
            entityType.getField("field_70163_u").getDouble(entity),
            entityType.getField("field_70161_v").getDouble(entity),
            name
         );
      if (!restored) {
         throw new IllegalStateException("Host rejected captured entity restoration");
      }
      return Boolean.TRUE;
   }
}
