/*
 * Forwards calls made on old-API entities to a host world through reflection, sending the entity's
 * UUID and values read from its arguments. The reflective handles are resolved once per class
 * loader into an Access record and shared by every hook. Entities registered through mirrored are
 * tracked in a weak set, and only those take the mirror path in inspect, intercepts and
 * droppedItem. Most hooks look up the host from the entity's world field, do nothing or return
 * false when there is none, and log each distinct failure once instead of throwing.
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

public final class LegacyEntityHooks {
	/**
	 * Guava weak keys compare by identity, so each entity object is tracked by reference and drops
	 * out once unreachable; the Boolean is only a marker.
	 */
	private static final Map<Object, Boolean> MIRRORS = new MapMaker().weakKeys().makeMap();
	/**
	 * Keyed weakly by class loader, with weak values, so that an unloaded loader can be collected.
	 * computeIfAbsent on this synchronized map holds its lock while the reflective lookup runs.
	 */
	private static final Map<ClassLoader, Access> ACCESS = Collections.synchronizedMap(new MapMaker().weakKeys().weakValues().<ClassLoader, Access>makeMap());
	/**
	 * Holds the operation name joined with the throwable's string form, so a repeat of the same
	 * operation and message is not logged again.
	 */
	private static final Set<String> FAILURES = ConcurrentHashMap.newKeySet();

	private LegacyEntityHooks() {
	}

	private record Access(Class<?> entity, Field world, Method id, Class<?> source, Field type,
			Method fire, Method projectile, Method magic, Method explosion, Method bypassArmor,
			Method direct, Method attacker, Method potion, Method duration, Method amplifier, Method ambient) {
		/**
		 * Any missing class or public member makes this throw IllegalStateException, so no Access
		 * is ever built with a gap.
		 */
		static Access of(ClassLoader loader) {
			try {
				var entity = loader.loadClass("net.minecraft.entity.Entity");
				var source = loader.loadClass("net.minecraft.util.DamageSource");
				var effect = loader.loadClass("net.minecraft.potion.PotionEffect");
				return new Access(entity, entity.getField("field_70170_p"), entity.getMethod("func_110124_au"),
						source, source.getField("field_76373_n"), source.getMethod("func_76347_k"),
						source.getMethod("func_76352_a"), source.getMethod("func_82725_o"),
						source.getMethod("func_94541_c"), source.getMethod("func_76363_c"),
						source.getMethod("func_76364_f"), source.getMethod("func_76346_g"),
						effect.getMethod("func_76456_a"), effect.getMethod("func_76459_b"),
						effect.getMethod("func_76458_c"), effect.getMethod("func_82720_e"));
			} catch (ReflectiveOperationException failure) {
				throw new IllegalStateException("Old Entity API is incomplete", failure);
			}
		}

		/**
		 * Yields null for null or non-Entity values, so a damage source without an attacker gives
		 * a null UUID instead of failing.
		 */
		UUID idOf(Object value) throws ReflectiveOperationException {
			return value != null && entity.isInstance(value) ? (UUID) id.invoke(value) : null;
		}
	}

	static void mirrored(Object entity) { MIRRORS.put(entity, Boolean.TRUE); }
	static boolean isMirror(Object entity) { return MIRRORS.containsKey(entity); }

	/**
	 * A mirror gets the host's stored data for its UUID copied into the tag and returns true, or
	 * false without a host or data; any other entity runs its own method on the tag.
	 */
	public static boolean inspect(Object entity, Object tag) throws Exception {
		if (isMirror(entity)) {
			var host = host(entity);
			var data = host == null ? null : host.nativeEntityData(access(entity).idOf(entity));
			if (data == null) return false;
			github.com.gengyoubo.mfcl.bridge.LegacyHostTileData.copy(data, tag);
			return true;
		}
		// The parameter class is loaded through the entity's own loader so it matches the method
		// signature in that loader.
		return (boolean) access(entity).entity.getMethod("func_70039_c", entity.getClass().getClassLoader().loadClass("net.minecraft.nbt.NBTTagCompound"))
				.invoke(entity, tag);
	}

	/**
	 * Other flag bits are kept: flags 0x03 become 0x13 when set, and 0x13 goes back to 0x03 when
	 * cleared; the host is told after the watcher is written.
	 */
	public static void sheared(Object entity, boolean value) throws ReflectiveOperationException {
		var loader = entity.getClass().getClassLoader();
		var watcher = loader.loadClass("net.minecraft.entity.Entity").getMethod("func_70096_w").invoke(entity);
		// Watcher slot 16 holds the flags byte; bit 0x10 marks the entity as sheared
		var flags = (byte) watcher.getClass().getMethod("func_75683_a", int.class).invoke(watcher, 16);
		watcher.getClass().getMethod("func_75692_b", int.class, Object.class)
				.invoke(watcher, 16, (byte) (value ? flags | 0x10 : flags & ~0x10));
		host(entity).sheared(access(entity).idOf(entity), value);
	}

	/**
	 * Unlike intercepts, a reflection failure here is rethrown unchecked rather than logged.
	 */
	public static boolean hasServerHost(Object entity) {
		try {
			var host = host(entity);
			return host != null && !host.clientSide();
		} catch (ReflectiveOperationException failure) {
			throw new IllegalStateException(failure);
		}
	}

	/**
	 * Both UUIDs are read with the attacker's handles, so a target that is not an Entity of that
	 * loader gives a null UUID.
	 */
	public static boolean canAttackPlayer(Object attacker, Object target) throws ReflectiveOperationException {
		return host(attacker).canAttackPlayer(access(attacker).idOf(attacker), access(attacker).idOf(target));
	}

	/**
	 * With a host the swing goes to it, and the packet is sent through the tracker only when there
	 * is none.
	 */
	public static void animation(Object tracker, Object entity, Object packet) throws ReflectiveOperationException {
		var host = host(entity);
		if (host != null) host.swing(access(entity).idOf(entity));
		else tracker.getClass().getMethod("func_151247_a", access(entity).entity, entity.getClass().getClassLoader()
				.loadClass("net.minecraft.network.Packet")).invoke(tracker, entity, packet);
	}

	/**
	 * Entities from different class loaders get separate handles, as each loader has its own
	 * Entity class.
	 */
	private static Access access(Object entity) {
		return ACCESS.computeIfAbsent(entity.getClass().getClassLoader(), Access::of);
	}

	/**
	 * Null when LegacyWorlds has no host for the entity's world.
	 */
	private static HostWorldAccess host(Object entity) throws ReflectiveOperationException {
		return github.com.gengyoubo.mfcl.bridge.LegacyWorlds.hostOrNull(access(entity).world.get(entity));
	}

	public static boolean intercepts(Object entity) {
		// The isEmpty check skips the map lookup while no mirror is registered.
		if (MIRRORS.isEmpty() || !MIRRORS.containsKey(entity)) return false;
		try {
			var host = host(entity);
			return host != null && !host.clientSide();
		} catch (Throwable failure) {
			report("mirror lookup", failure);
			return false;
		}
	}

	public static void droppedItem(Object entity) {
		if (MIRRORS.isEmpty() || !MIRRORS.containsKey(entity)) return;
		try {
			LegacyWorlds.retainedDroppedItem(access(entity).world.get(entity), entity);
		} catch (Throwable failure) {
			report("dropped item refresh", failure);
		}
	}

	/**
	 * Returns the host's answer, or false without a host, with a null source, or on any failure.
	 */
	public static boolean attack(Object entity, Object source, float amount) {
		try {
			var access = access(entity);
			var host = host(entity);
			if (host == null || source == null) return false;
			return host.damage(new HostWorldAccess.Damage(access.idOf(entity),
					(String) access.type.get(source), amount, (boolean) access.fire.invoke(source),
					(boolean) access.projectile.invoke(source), (boolean) access.magic.invoke(source),
					(boolean) access.explosion.invoke(source), (boolean) access.bypassArmor.invoke(source),
					access.idOf(access.direct.invoke(source)), access.idOf(access.attacker.invoke(source))));
		} catch (Throwable failure) {
			report("attackEntityFrom", failure);
			return false;
		}
	}

	public static void ignite(Object entity, int seconds) {
		try {
			var host = host(entity);
			if (host != null) host.ignite(access(entity).idOf(entity), seconds);
		} catch (Throwable failure) {
			report("setFire", failure);
		}
	}

	public static void effect(Object entity, Object effect) {
		try {
			var access = access(entity);
			var host = host(entity);
			if (host == null || effect == null) return;
			// The effect is replaced by what LegacyPotions.added returns before its values are
			// read.
			effect = LegacyPotions.added(entity, effect);
			host.addEffect(access.idOf(entity), new LegacyPlayerBody.Effect(
					(int) access.potion.invoke(effect), (int) access.duration.invoke(effect),
					(int) access.amplifier.invoke(effect), (boolean) access.ambient.invoke(effect),
					LegacyPotions.curatives(entity.getClass().getClassLoader(), effect)));
		} catch (Throwable failure) {
			report("addPotionEffect", failure);
		}
	}

	public static void heal(Object entity, float amount) {
		try {
			var host = host(entity);
			if (host != null) host.heal(access(entity).idOf(entity), amount);
		} catch (Throwable failure) {
			report("heal", failure);
		}
	}

	/**
	 * A negative potion clears every effect on the host; any other value removes just that id.
	 */
	public static void removeEffect(Object entity, int potion) {
		try {
			// Runs before the host lookup, so the local removal happens even without a host.
			LegacyPotions.removed(entity, potion);
			var host = host(entity);
			if (host == null) return;
			if (potion < 0) host.clearEffects(access(entity).idOf(entity));
			else host.removeEffect(access(entity).idOf(entity), potion);
		} catch (Throwable failure) {
			report("removePotionEffect", failure);
		}
	}

	// Logs each distinct failure once, unwrapped from reflection wrappers
	private static void report(String operation, Throwable failure) {
		// Peels nested reflection wrappers until a non-wrapper or a null cause, so the log shows
		// the underlying exception.
		while (failure instanceof InvocationTargetException && failure.getCause() != null) {
			failure = failure.getCause();
		}
		// Set.add is false for a repeat, so only the first occurrence is logged.
		if (FAILURES.add(operation + failure))
			LogUtils.getLogger().error("MFCL cannot forward old {} to its host entity", operation, failure);
	}
}
