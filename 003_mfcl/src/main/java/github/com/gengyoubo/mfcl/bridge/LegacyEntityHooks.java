/*
 * Static hooks that send old Entity operations for mirror entities to the host world. mirrored
 * adds an entity to MIRRORS, and isMirror and intercepts check that set. Each hook reaches the
 * host through the entity's field_70170_p world and LegacyWorlds.hostOrNull, and names entities to
 * the host by UUID. The reflective handles come from an Access record that is cached per class
 * loader. attack, ignite, effect and intercepts catch every Throwable and log it once per distinct
 * cause. inspect, sheared, canAttackPlayer and animation let their exceptions reach the caller.
 */
package github.com.gengyoubo.mfcl.bridge;

import com.google.common.collect.MapMaker;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/** Identity-keyed callbacks that forward old Entity operations to the host world. */
public final class LegacyEntityHooks {
   /**
    * Used as an identity set: the value is always TRUE, and weak keys let unloaded entities drop
    * out.
    */
   private static final Map<Object, Boolean> MIRRORS = new MapMaker().weakKeys().makeMap();
   /**
    * Lookups are cached per class loader. Weak keys and weak values let an unloaded loader drop
    * its entry; a collected entry is resolved again on the next call.
    */
   private static final Map<ClassLoader, Access> ACCESS = new MapMaker().weakKeys().weakValues().makeMap();
   /**
    * Keys join the operation name with the cause's string, so each distinct failure is logged
    * once; repeats are not logged.
    */
   private static final Set<String> FAILURES = ConcurrentHashMap.newKeySet();

   private LegacyEntityHooks() {
   }

   static void mirrored(Object entity) {
      MIRRORS.put(entity, Boolean.TRUE);
   }

   static boolean isMirror(Object entity) {
      return MIRRORS.containsKey(entity);
   }

   /**
    * Entities that are not mirrors use their own func_70039_c. For a mirror, the host's native
    * bytes are copied into output, and the method returns false when there is no host or the host
    * has no data.
    */
   public static boolean inspect(Object entity, Object output) throws Exception {
      if (!isMirror(entity)) {
         return (Boolean)access(entity)
            .entity
            .getMethod("func_70039_c", entity.getClass().getClassLoader().loadClass("net.minecraft.nbt.NBTTagCompound"))
            .invoke(entity, output);
      }
      HostWorldAccess host = host(entity);
      byte[] data = host == null ? null : host.nativeEntityData(access(entity).idOf(entity));
      if (data == null) {
         return false;
      }
      LegacyHostTileData.copy(data, output);
      return true;
   }

   /**
    * Flag slot 16 is changed locally before the host is told. Sheared sets bit 16 and unsheared
    * clears only that bit (& -17); for example, 0x13 with false gives 0x03.
    */
   public static void sheared(Object entity, boolean sheared) throws ReflectiveOperationException {
      ClassLoader loader = entity.getClass().getClassLoader();
      Object dataManager = loader.loadClass("net.minecraft.entity.Entity").getMethod("func_70096_w").invoke(entity);
      byte flags = (Byte)dataManager.getClass().getMethod("func_75683_a", int.class).invoke(dataManager, 16);
      dataManager.getClass().getMethod("func_75692_b", int.class, Object.class).invoke(
         dataManager,
         16,
         (byte)(sheared ? flags | 16 : flags & -17)
      );
      host(entity).sheared(access(entity).idOf(entity), sheared);
   }

   /**
    * Reflective failures are wrapped unchecked so callers need no throws clause.
    */
   public static boolean hasServerHost(Object entity) {
      try {
         HostWorldAccess host = host(entity);
         return host != null && !host.clientSide();
      } catch (ReflectiveOperationException failure) {
         throw new IllegalStateException(failure);
      }
   }

   public static boolean canAttackPlayer(Object source, Object target) throws ReflectiveOperationException {
      // The target's id is null when the target is not an instance of the loaded Entity class.
      return host(source).canAttackPlayer(access(source).idOf(source), access(source).idOf(target));
   }

   /**
    * When a host exists, only the swing is forwarded and the packet is not sent; otherwise the
    * tracker's func_151247_a sends it as before.
    */
   public static void animation(Object tracker, Object entity, Object packet) throws ReflectiveOperationException {
      HostWorldAccess host = host(entity);
      if (host != null) {
         host.swing(access(entity).idOf(entity));
         return;
      }
      tracker.getClass()
         .getMethod(
            "func_151247_a",
            access(entity).entity,
            entity.getClass().getClassLoader().loadClass("net.minecraft.network.Packet")
         )
         .invoke(tracker, entity, packet);
   }

   private static Access access(Object entity) {
      // A call with no cached entry for the loader resolves every lookup. An incomplete API throws
      // IllegalStateException here.
      return ACCESS.computeIfAbsent(entity.getClass().getClassLoader(), Access::of);
   }

   /**
    * Returns null when the entity's world has no host.
    */
   private static HostWorldAccess host(Object entity) throws ReflectiveOperationException {
      return LegacyWorlds.hostOrNull(access(entity).world.get(entity));
   }

   public static boolean intercepts(Object entity) {
      // Non-mirrors return false before any reflection or host lookup.
      if (MIRRORS.isEmpty() || !MIRRORS.containsKey(entity)) {
         return false;
      }
      try {
         HostWorldAccess host = host(entity);
         return host != null && !host.clientSide();
      } catch (Throwable failure) {
         report("mirror lookup", failure);
         return false;
      }
   }

   /**
    * False tells the caller the hit was not handled. access runs before the null checks, so an
    * incomplete API is logged here rather than skipped. The direct and attacker ids are null when
    * those objects are not entities.
    */
   public static boolean attack(Object entity, Object source, float amount) {
      try {
         Access state = access(entity);
         HostWorldAccess host = host(entity);
         if (host == null || source == null) {
            return false;
         }
         return host.damage(
            new HostWorldAccess.Damage(
               state.idOf(entity),
               (String)state.type.get(source),
               amount,
               (Boolean)state.fire.invoke(source),
               (Boolean)state.projectile.invoke(source),
               (Boolean)state.magic.invoke(source),
               (Boolean)state.explosion.invoke(source),
               (Boolean)state.bypassArmor.invoke(source),
               state.idOf(state.direct.invoke(source)),
               state.idOf(state.attacker.invoke(source))
            )
         );
      } catch (Throwable failure) {
         report("attackEntityFrom", failure);
         return false;
      }
   }

   /**
    * Without a host, nothing happens and nothing is logged.
    */
   public static void ignite(Object entity, int seconds) {
      try {
         HostWorldAccess host = host(entity);
         if (host != null) {
            host.ignite(access(entity).idOf(entity), seconds);
         }
      } catch (Throwable failure) {
         report("setFire", failure);
      }
   }

   /**
    * The old effect object is broken into potion id, duration, amplifier and ambient flag; a null
    * effect or a missing host does nothing.
    */
   public static void effect(Object entity, Object old) {
      try {
         Access state = access(entity);
         HostWorldAccess host = host(entity);
         if (host == null || old == null) {
            return;
         }
         host.addEffect(
            state.idOf(entity),
            (Integer)state.potion.invoke(old),
            (Integer)state.duration.invoke(old),
            (Integer)state.amplifier.invoke(old),
            (Boolean)state.ambient.invoke(old)
         );
      } catch (Throwable failure) {
         report("addPotionEffect", failure);
      }
   }

   /**
    * Nested InvocationTargetException wrappers are removed so that both the dedupe key and the
    * logged stack show the real cause.
    */
   private static void report(String operation, Throwable failure) {
      Throwable cause = failure;
      while (cause instanceof InvocationTargetException && cause.getCause() != null) {
         cause = cause.getCause();
      }
      if (FAILURES.add(operation + cause)) {
         LogUtils.getLogger().error("MFCL cannot forward old {} to its host entity", operation, cause);
      }
   }

   /**
    * One record per class loader holds every Entity, DamageSource and PotionEffect handle that the
    * hooks use.
    */
   private static record Access(
      Class<?> entity,
      Field world,
      Method id,
      Class<?> source,
      Field type,
      Method fire,
      Method projectile,
      Method magic,
      Method explosion,
      Method bypassArmor,
      Method direct,
      Method attacker,
      Method potion,
      Method duration,
      Method amplifier,
      Method ambient
   ) {
      /**
       * Any missing class, field or method fails the whole record with IllegalStateException; no
       * partial record is built.
       */
      static Access of(ClassLoader loader) {
         try {
            Class<?> entity = loader.loadClass("net.minecraft.entity.Entity");
            Class<?> source = loader.loadClass("net.minecraft.util.DamageSource");
            Class<?> potion = loader.loadClass("net.minecraft.potion.PotionEffect");
            return new Access(
               entity,
               entity.getField("field_70170_p"),
               entity.getMethod("func_110124_au"),
               source,
               source.getField("field_76373_n"),
               source.getMethod("func_76347_k"),
               source.getMethod("func_76352_a"),
               source.getMethod("func_82725_o"),
               source.getMethod("func_94541_c"),
               source.getMethod("func_76363_c"),
               source.getMethod("func_76364_f"),
               source.getMethod("func_76346_g"),
               potion.getMethod("func_76456_a"),
               potion.getMethod("func_76459_b"),
               potion.getMethod("func_76458_c"),
               potion.getMethod("func_82720_e")
            );
         } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Old Entity API is incomplete", failure);
         }
      }

      /**
       * Returns null for null or non-Entity candidates, so a missing direct source or attacker
       * reaches the host as a null id.
       */
      UUID idOf(Object candidate) throws ReflectiveOperationException {
         return candidate != null && this.entity.isInstance(candidate) ? (UUID)this.id.invoke(candidate) : null;
      }
   }
}
