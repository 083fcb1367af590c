/*
 * Copies a legacy player's flight abilities, fall and step values, motion and potion effects 1..23
 * between the player object and an installed Host, using reflective handles cached per class
 * loader. pull overwrites the player's fields from Host.read and stores a fresh reading of those
 * fields as the baseline. push reads the fields again later and calls Host.write only when they
 * differ from that baseline, then makes the new reading the baseline. Both calls do nothing until
 * host(...) installs a Host, and push also does nothing for a player with no recorded pull.
 */
package github.com.gengyoubo.mfcl.bridge;

import com.google.common.collect.MapMaker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.WeakHashMap;

/** Mirrors old player flags, motion and effects between the legacy player object and an external host. */
public final class LegacyPlayerBody {
    /** Highest old potion id that is mirrored; ids 1..23 are handled. */
    public static final int VANILLA_POTIONS = 23;

    /** One old player potion value in transport order. */
    public record Effect(int id, int duration, int amplifier, boolean ambient) {}

    /** Player state exposed by old Minecraft APIs. */
    public record State(int entityId, boolean allowFlying, boolean flying, float walkSpeed, float flySpeed,
                        float fallDistance, float stepHeight, double motionX, double motionY, double motionZ,
                        Map<Integer, Effect> effects) {}

    /** Player state persistence boundary. */
    public interface Host {
        State read(UUID id, boolean client);
        void write(UUID id, boolean client, State before, State after);
    }

    /**
     * Volatile so a host installed on one thread is seen by pull and push on others; each method
     * copies it into a local once, so a concurrent replacement cannot switch hosts partway through
     * a call.
     */
    private static volatile Host host;

    /**
     * Baseline for push: the host id and client flag used by the pull, plus the state read back
     * from the player right after it was written.
     */
    private record Pulled(UUID id, boolean client, State state) {}

    private record Access(Field entityId, Field abilities, Field allowFlying, Field flying, Field walkSpeed,
                          Field flySpeed, Field fallDistance, Field stepHeight, Field motionX, Field motionY,
                          Field motionZ, Field potions, Field uuid, Class<?> effect, Constructor<?> newEffect,
                          Method potion, Method duration, Method amplifier, Method ambient) {
        /**
         * Resolves every handle in one pass; any missing class, field, method or constructor fails
         * the whole lookup with IllegalStateException, so a partly usable Access is never created.
         */
        static Access of(ClassLoader loader) {
            try {
                Class<?> entity = loader.loadClass("net.minecraft.entity.Entity");
                Class<?> living = loader.loadClass("net.minecraft.entity.EntityLivingBase");
                Class<?> capabilities = loader.loadClass("net.minecraft.entity.player.PlayerCapabilities");
                Class<?> effect = loader.loadClass("net.minecraft.potion.PotionEffect");
                return new Access(open(entity.getDeclaredField("field_145783_c")),
                        loader.loadClass("net.minecraft.entity.player.EntityPlayer").getField("field_71075_bZ"),
                        capabilities.getField("field_75101_c"), capabilities.getField("field_75100_b"),
                        open(capabilities.getDeclaredField("field_75097_g")),
                        open(capabilities.getDeclaredField("field_75096_f")),
                        entity.getField("field_70143_R"), entity.getField("field_70138_W"),
                        entity.getField("field_70159_w"), entity.getField("field_70181_x"),
                        entity.getField("field_70179_y"), open(living.getDeclaredField("field_70713_bf")),
                        open(entity.getDeclaredField("field_96093_i")), effect,
                        effect.getConstructor(int.class, int.class, int.class, boolean.class),
                        effect.getMethod("func_76456_a"), effect.getMethod("func_76459_b"),
                        effect.getMethod("func_76458_c"), effect.getMethod("func_82720_e"));
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Old player state API is incomplete", failure);
            }
        }

        /**
         * Declared fields may be non-public, so they are made accessible before being stored;
         * fields obtained through getField are public already.
         */
        private static Field open(Field field) { field.setAccessible(true); return field; }
    }

    /** Weak actor identity so the pulled state dies with the legacy player object. */
    private static final Map<Object, Pulled> PULLED = new MapMaker().weakKeys().makeMap();
    /**
     * Keys and values are held weakly so an unloaded class loader and its handles can be
     * collected; if an Access is collected while its loader lives, the next call looks it up
     * again. The synchronized wrapper serialises computeIfAbsent.
     */
    private static final Map<ClassLoader, Access> ACCESS = Collections.synchronizedMap(new MapMaker().weakKeys().weakValues().<ClassLoader, Access>makeMap());

    private LegacyPlayerBody() {}

    /** Install the player state host. */
    public static void host(Host value) { host = Objects.requireNonNull(value); }

    public static boolean available() { return host != null; }

    /**
     * Handles come from the actor's own class loader, so one bridge can serve legacy classes
     * loaded by different loaders.
     */
    private static Access access(Object actor) { return ACCESS.computeIfAbsent(actor.getClass().getClassLoader(), Access::of); }

    /** Overwrite old fields from the host's state. */
    public static void pull(Object actor, boolean client) throws Exception {
        Host current = host;
        if (current == null) return;
        Access access = access(actor);
        UUID id = (UUID)access.uuid.get(actor);
        // A player without a UUID is treated like one the host has no state for.
        State state = id == null ? null : current.read(id, client);
        if (state == null) {
            // Dropping the baseline makes later push calls do nothing until a pull succeeds again.
            PULLED.remove(actor);
            return;
        }
        access.entityId.setInt(actor, state.entityId());
        Object abilities = access.abilities.get(actor);
        access.allowFlying.setBoolean(abilities, state.allowFlying());
        access.flying.setBoolean(abilities, state.flying());
        access.walkSpeed.setFloat(abilities, state.walkSpeed());
        access.flySpeed.setFloat(abilities, state.flySpeed());
        access.fallDistance.setFloat(actor, state.fallDistance());
        access.stepHeight.setFloat(actor, state.stepHeight());
        access.motionX.setDouble(actor, state.motionX());
        access.motionY.setDouble(actor, state.motionY());
        access.motionZ.setDouble(actor, state.motionZ());
        Map<Object, Object> potions = potions(access, actor);
        // Only Integer keys 1..23 are cleared, so other entries survive; for example, keys 5 and
        // 30 leave only 30 before the host's effects are added.
        potions.keySet().removeIf(key -> key instanceof Integer potion && potion >= 1 && potion <= VANILLA_POTIONS);
        // Entries are keyed by each Effect's own id, not by its key in the host's map.
        for (Effect effect : state.effects().values())
            potions.put(effect.id(), access.newEffect.newInstance(effect.id(), effect.duration(), effect.amplifier(), effect.ambient()));
        // The baseline is read back from the player instead of copied from the host state, so it
        // holds what the fields actually contain and only ids 1..23; push then sees no change
        // until something alters the player.
        PULLED.put(actor, new Pulled(id, client, read(access, actor, state.entityId())));
    }

    /** Publish changes made since the last pull back to the host. */
    public static void push(Object actor) throws Exception {
        Host current = host;
        Pulled pulled = PULLED.get(actor);
        if (current == null || pulled == null) return;
        // entityId is carried over from the baseline instead of read from the player, so a changed
        // entity id alone never counts as a change.
        State after = read(access(actor), actor, pulled.state.entityId());
        // Record equality compares every component, including the effects map by content, so an
        // untouched player causes no host write.
        if (after.equals(pulled.state)) return;
        current.write(pulled.id, pulled.client, pulled.state, after);
        // Moving the baseline forward means the next push reports only changes made after this
        // one.
        PULLED.put(actor, new Pulled(pulled.id, pulled.client, after));
    }

    private static State read(Access access, Object actor, int entityId) throws Exception {
        Object abilities = access.abilities.get(actor);
        // A TreeMap returns the effects in ascending id order, whatever order the legacy map
        // iterates in.
        TreeMap<Integer, Effect> effects = new TreeMap<>();
        for (Object value : potions(access, actor).values()) {
            // Each id comes from the effect object itself, not from its key in the legacy map.
            int id = (Integer)access.potion.invoke(value);
            if (id >= 1 && id <= VANILLA_POTIONS)
                effects.put(id, new Effect(id, (Integer)access.duration.invoke(value), (Integer)access.amplifier.invoke(value), (Boolean)access.ambient.invoke(value)));
        }
        return new State(entityId, access.allowFlying.getBoolean(abilities), access.flying.getBoolean(abilities),
                access.walkSpeed.getFloat(abilities), access.flySpeed.getFloat(abilities), access.fallDistance.getFloat(actor),
                access.stepHeight.getFloat(actor), access.motionX.getDouble(actor), access.motionY.getDouble(actor),
                access.motionZ.getDouble(actor), Collections.unmodifiableMap(effects));
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> potions(Access access, Object actor) throws Exception {
        Map<Object, Object> potions = (Map<Object, Object>)access.potions.get(actor);
        // When the field is null, an empty map is created and stored, so pull's puts land in the
        // player's own map and read sees no effects.
        if (potions == null) {
            potions = new HashMap<>();
            access.potions.set(actor, potions);
        }
        return potions;
    }
}
