/*
 * Copies a player's attribute values between the host world's record and the legacy attribute map,
 * using reflection. pull looks up the player's attributes by UUID from the host world. It writes
 * each one's base value, calls func_142049_d and then re-adds every modifier. Finally it stores a
 * State snapshot of exactly what it received. push reads the current values back for the names in
 * that snapshot and gives the host both the old list and the new one, so push has an effect only
 * after a pull that succeeded.
 */
package github.com.gengyoubo.mfcl.bridge;

import com.google.common.collect.MapMaker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class LegacyPlayerAttributes {
    private LegacyPlayerAttributes() {}

    /**
     * Holds the host, the player UUID and the attribute list as pulled; push uses `before` both as
     * the list of names to read back and as the prior value it reports to the host.
     */
    private record State(HostWorldAccess host, UUID id, List<HostWorldAccess.Attribute> before) {}

    /**
     * Guava weak keys compare by identity and drop an entry once its player object is no longer
     * reachable elsewhere.
     */
    private static final Map<Object, State> STATES = new MapMaker().weakKeys().makeMap();

    public static void initialize(Object actor) throws Exception {
        Class<?> player = actor.getClass().getClassLoader().loadClass("net.minecraft.entity.player.EntityPlayer");
        // getDeclaredMethod with setAccessible reaches this method on EntityPlayer even if it is
        // not public; the pull that follows then overwrites the defaults it sets.
        Method init = player.getDeclaredMethod("func_110147_ax");
        init.setAccessible(true);
        init.invoke(actor);
        pull(actor);
    }

    public static void pull(Object actor) throws Exception {
        ClassLoader loader = actor.getClass().getClassLoader();
        Class<?> entity = loader.loadClass("net.minecraft.entity.Entity");
        HostWorldAccess host = LegacyWorlds.hostOrNull(entity.getField("field_70170_p").get(actor));
        UUID id = (UUID) entity.getMethod("func_110124_au").invoke(actor);
        List<HostWorldAccess.Attribute> values = host == null ? null : host.attributes(id);
        // Removing the entry when there is no host or no record makes a later push do nothing
        // rather than write back a stale snapshot.
        if (values == null) { STATES.remove(actor); return; }
        Object map = actor.getClass().getMethod("func_110140_aT").invoke(actor);
        Class<?> type = loader.loadClass("net.minecraft.entity.ai.attributes.IAttributeInstance");
        Class<?> modifier = loader.loadClass("net.minecraft.entity.ai.attributes.AttributeModifier");
        for (HostWorldAccess.Attribute value : values) {
            Object attribute = map.getClass().getMethod("func_111152_a", String.class).invoke(map, value.name());
            // A name the legacy map does not know is skipped here but stays in the stored
            // snapshot.
            if (attribute == null) continue;
            type.getMethod("func_111128_a", double.class).invoke(attribute, value.base());
            type.getMethod("func_142049_d").invoke(attribute);
            for (HostWorldAccess.Modifier m : value.modifiers()) {
                Object original = modifier.getConstructor(UUID.class, String.class, double.class, int.class)
                        .newInstance(m.id(), m.name(), m.amount(), m.operation());
                modifier.getMethod("func_111168_a", boolean.class).invoke(original, m.permanent());
                type.getMethod("func_111121_a", modifier).invoke(attribute, original);
            }
        }
        STATES.put(actor, new State(host, id, values));
    }

    @SuppressWarnings("unchecked")
    public static void push(Object actor) throws Exception {
        State state = STATES.get(actor);
        // Client-side hosts never receive writes, even when a snapshot exists.
        if (state == null || state.host().clientSide()) return;
        ClassLoader loader = actor.getClass().getClassLoader();
        Class<?> type = loader.loadClass("net.minecraft.entity.ai.attributes.IAttributeInstance");
        Class<?> modifier = loader.loadClass("net.minecraft.entity.ai.attributes.AttributeModifier");
        Object map = actor.getClass().getMethod("func_110140_aT").invoke(actor);
        ArrayList<HostWorldAccess.Attribute> next = new ArrayList<>();
        for (HostWorldAccess.Attribute prior : state.before()) {
            Object instance = map.getClass().getMethod("func_111152_a", String.class).invoke(map, prior.name());
            // An attribute missing from the map is passed on with its pulled value, so the new
            // list has the same names in the same order as the snapshot.
            if (instance == null) { next.add(prior); continue; }
            ArrayList<HostWorldAccess.Modifier> modifiers = new ArrayList<>();
            for (Object m : (Collection<Object>) type.getMethod("func_111122_c").invoke(instance)) {
                modifiers.add(new HostWorldAccess.Modifier(
                        (UUID) modifier.getMethod("func_111167_a").invoke(m),
                        (String) modifier.getMethod("func_111166_b").invoke(m),
                        (Double) modifier.getMethod("func_111164_d").invoke(m),
                        (Integer) modifier.getMethod("func_111169_c").invoke(m),
                        (Boolean) modifier.getMethod("func_111165_e").invoke(m)));
            }
            next.add(new HostWorldAccess.Attribute(prior.name(), (Double) type.getMethod("func_111125_b").invoke(instance), List.copyOf(modifiers)));
        }
        // The snapshot itself is not replaced, so two pushes without a pull in between both report
        // the same old list.
        state.host().attributes(state.id(), state.before(), next);
    }
}
