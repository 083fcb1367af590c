/*
 * Mirrors a player's flight abilities, movement values and mapped potion effects between a legacy
 * entity and a Host. Reflective handles are resolved once per class loader into Access. pull
 * writes the State that the Host returns into the entity's fields and potion map, then reads the
 * entity back and stores that as the snapshot in PULLED. push reads the entity again and calls
 * Host.write only when the result differs from the snapshot, then keeps it as the new snapshot.
 * Until host(...) installs a Host, pull and push do nothing and eyeHeight returns its fallback.
 */
package github.com.gengyoubo.mfcl.bridge;

import com.google.common.collect.MapMaker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.WeakHashMap;

public final class LegacyPlayerBody {
    public static final int VANILLA_POTIONS = 23;

    /**
     * curatives may be null, as the four-argument constructor passes. Otherwise it is copied into
     * an unmodifiable list, which throws on null elements, so later changes to the caller's list
     * can't alter an Effect.
     */
    public record Effect(int id, int duration, int amplifier, boolean ambient, List<LegacyClientData.Stack> curatives) {
        public Effect(int id, int duration, int amplifier, boolean ambient) {
            this(id, duration, amplifier, ambient, null);
        }

        public Effect {
            if (curatives != null) {
                curatives = List.copyOf(curatives);
            }
        }
    }

    /**
     * push compares States with record equality. Float and double components compare the way
     * Float.compare and Double.compare do, and effects compares as a map.
     */
    public record State(
            int entityId,
            boolean allowFlying,
            boolean flying,
            float walkSpeed,
            float flySpeed,
            float fallDistance,
            float stepHeight,
            double motionX,
            double motionY,
            double motionZ,
            Map<Integer, Effect> effects) {
    }

    /**
     * read returns null when the host has no state for that player and side. write receives both
     * the old and the new State, so the host can apply only what changed.
     */
    public interface Host {
        State read(UUID player, boolean client);

        /**
         * The default matches the fallback that eyeHeight uses when no Host is installed.
         */
        default float eyeHeight(UUID player, boolean client) {
            return 1.62F;
        }

        void write(UUID player, boolean client, State before, State after);
    }

    /**
     * The id and client flag are kept so that push writes to the same player and side that pull
     * read.
     */
    private record Pulled(UUID id, boolean client, State state) {
    }

    private record Access(
            Field entityId,
            Field abilities,
            Field allowFlying,
            Field flying,
            Field walkSpeed,
            Field flySpeed,
            Field fallDistance,
            Field stepHeight,
            Field motionX,
            Field motionY,
            Field motionZ,
            Field potions,
            Field uuid,
            Class<?> effect,
            Constructor<?> newEffect,
            Method potion,
            Method duration,
            Method amplifier,
            Method ambient) {
        /**
         * getField finds only public fields, so the declared fields are passed through open first.
         * Any missing class, field, constructor or method becomes an IllegalStateException, and
         * nothing is cached.
         */
        static Access of(ClassLoader loader) {
            try {
                Class<?> entity = loader.loadClass("net.minecraft.entity.Entity");
                Class<?> living = loader.loadClass("net.minecraft.entity.EntityLivingBase");
                Class<?> capabilities = loader.loadClass("net.minecraft.entity.player.PlayerCapabilities");
                Class<?> effect = loader.loadClass("net.minecraft.potion.PotionEffect");
                return new Access(
                        open(entity.getDeclaredField("field_145783_c")),
                        loader.loadClass("net.minecraft.entity.player.EntityPlayer").getField("field_71075_bZ"),
                        capabilities.getField("field_75101_c"),
                        capabilities.getField("field_75100_b"),
                        open(capabilities.getDeclaredField("field_75097_g")),
                        open(capabilities.getDeclaredField("field_75096_f")),
                        entity.getField("field_70143_R"),
                        entity.getField("field_70138_W"),
                        entity.getField("field_70159_w"),
                        entity.getField("field_70181_x"),
                        entity.getField("field_70179_y"),
                        open(living.getDeclaredField("field_70713_bf")),
                        open(entity.getDeclaredField("field_96093_i")),
                        effect,
                        effect.getConstructor(int.class, int.class, int.class, boolean.class),
                        effect.getMethod("func_76456_a"),
                        effect.getMethod("func_76459_b"),
                        effect.getMethod("func_76458_c"),
                        effect.getMethod("func_82720_e"));
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Old player state API is incomplete", failure);
            }
        }

        private static Field open(Field field) {
            field.setAccessible(true);
            return field;
        }
    }

    /**
     * The field is volatile so that a Host installed on one thread is seen by others. Each method
     * copies it to a local once, so one call uses one Host throughout.
     */
    private static volatile Host host;
    /**
     * Weak keys drop the snapshot of a discarded player.
     */
    private static final Map<Object, Pulled> PULLED = new MapMaker().weakKeys().makeMap();
    /**
     * Keyed weakly by class loader, with weak values since the handles reach their loader. The
     * synchronized wrapper makes computeIfAbsent atomic.
     */
    private static final Map<ClassLoader, Access> ACCESS = Collections.synchronizedMap(new MapMaker().weakKeys().weakValues().<ClassLoader, Access>makeMap());

    private LegacyPlayerBody() {
    }

    public static void host(Host value) {
        host = Objects.requireNonNull(value);
    }

    public static boolean available() {
        return host != null;
    }

    public static float eyeHeight(UUID id, boolean client) {
        Host current = host;
        return current == null ? 1.62F : current.eyeHeight(id, client);
    }

    private static Access access(Object player) {
        // If Access.of throws, the exception reaches the caller and no entry is stored, so the
        // next call tries again.
        return ACCESS.computeIfAbsent(player.getClass().getClassLoader(), Access::of);
    }

    public static void pull(Object player, boolean client) throws Exception {
        Host current = host;
        if (current == null) {
            return;
        }
        Access access = access(player);
        UUID id = (UUID) access.uuid.get(player);
        // A null UUID or a null State from the host clears the snapshot, so push returns without
        // writing.
        State state = id == null ? null : current.read(id, client);
        if (state == null) {
            PULLED.remove(player);
            return;
        }
        access.entityId.setInt(player, state.entityId());
        // The four flight values live on the abilities object, not on the player.
        Object abilities = access.abilities.get(player);
        access.allowFlying.setBoolean(abilities, state.allowFlying());
        access.flying.setBoolean(abilities, state.flying());
        access.walkSpeed.setFloat(abilities, state.walkSpeed());
        access.flySpeed.setFloat(abilities, state.flySpeed());
        access.fallDistance.setFloat(player, state.fallDistance());
        access.stepHeight.setFloat(player, state.stepHeight());
        access.motionX.setDouble(player, state.motionX());
        access.motionY.setDouble(player, state.motionY());
        access.motionZ.setDouble(player, state.motionZ());
        Map<Object, Object> potions = potions(access, player);
        // Only entries whose Integer key LegacyPotions.mapped accepts are removed. Any other keys
        // stay, and every host effect is then put under its id.
        potions.keySet().removeIf(key -> key instanceof Integer potion && LegacyPotions.mapped(player.getClass().getClassLoader(), potion));
        for (Effect effect : state.effects().values()) {
            Object old = access.newEffect.newInstance(effect.id(), effect.duration(), effect.amplifier(), effect.ambient());
            // The curatives are restored onto the new effect before it enters the map, and the
            // list may be null.
            LegacyPotions.restoreCuratives(player.getClass().getClassLoader(), old, effect.curatives());
            potions.put(effect.id(), old);
        }
        // The snapshot is read back from the entity rather than taken from the host's State. A
        // value the entity stores differently therefore doesn't count as a change in push.
        PULLED.put(player, new Pulled(id, client, read(access, player, state.entityId())));
    }

    public static void push(Object player) throws Exception {
        Host current = host;
        Pulled pulled = PULLED.get(player);
        if (current == null || pulled == null) {
            return;
        }
        // The entity id comes from the snapshot, not from the entity, so only the other fields can
        // differ.
        State after = read(access(player), player, pulled.state().entityId());
        // When nothing differs, the host gets no call. For example, motionY moving from 0.0 to
        // -0.08 alone makes the States unequal and triggers write.
        if (after.equals(pulled.state())) {
            return;
        }
        current.write(pulled.id(), pulled.client(), pulled.state(), after);
        // After a write, the new State becomes the snapshot, so the next push sends only later
        // changes.
        PULLED.put(player, new Pulled(pulled.id(), pulled.client(), after));
    }

    private static State read(Access access, Object player, int entityId) throws Exception {
        Object abilities = access.abilities.get(player);
        // The TreeMap orders effects by id, and unmapped ids are left out of the State.
        TreeMap<Integer, Effect> effects = new TreeMap<>();
        for (Object value : potions(access, player).values()) {
            int id = (int) access.potion.invoke(value);
            if (LegacyPotions.mapped(player.getClass().getClassLoader(), id)) {
                effects.put(id, new Effect(
                        id,
                        (int) access.duration.invoke(value),
                        (int) access.amplifier.invoke(value),
                        (boolean) access.ambient.invoke(value),
                        LegacyPotions.curatives(player.getClass().getClassLoader(), value)));
            }
        }
        return new State(entityId,
                access.allowFlying.getBoolean(abilities),
                access.flying.getBoolean(abilities),
                access.walkSpeed.getFloat(abilities),
                access.flySpeed.getFloat(abilities),
                access.fallDistance.getFloat(player),
                access.stepHeight.getFloat(player),
                access.motionX.getDouble(player),
                access.motionY.getDouble(player),
                access.motionZ.getDouble(player),
                Collections.unmodifiableMap(effects));
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> potions(Access access, Object player) throws Exception {
        // A null potion map is replaced by a new HashMap stored on the entity. Later puts from
        // pull then land in the entity's own map.
        Map<Object, Object> potions = (Map<Object, Object>) access.potions.get(player);
        if (potions == null) {
            potions = new HashMap<>();
            access.potions.set(player, potions);
        }
        return potions;
    }
}
