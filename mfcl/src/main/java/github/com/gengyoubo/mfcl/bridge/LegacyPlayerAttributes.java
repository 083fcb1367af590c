/*
 * Copies a player's attributes from a host world into a legacy player entity through reflection,
 * and later reports the entity's attributes back to that host. pull asks the host for the
 * attribute list of the player's UUID. For each entry it finds the instance in the player's
 * attribute map, or registers it from LegacyRegistrations, then sets the base value and modifiers.
 * The host, id and list it applied are kept in STATES. push does nothing until a pull has stored
 * state, and nothing for client-side hosts. Otherwise it reads the same attribute names back from
 * the entity and gives the host the stored list together with the current one. initialize runs
 * func_110147_ax on the player before the first pull.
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
    private LegacyPlayerAttributes() {
    }

    /**
     * The host and id are kept so that push writes to the same player that pull read. The list is
     * exactly what pull applied, and push sends it back as the before side.
     */
    private record State(HostWorldAccess host, UUID id, List<HostWorldAccess.Attribute> before) {
    }

    /**
     * Weak keys let a discarded player entity drop its state. Guava weak-key maps compare keys by
     * identity, not by equals.
     */
    private static final Map<Object, State> STATES = new MapMaker().weakKeys().makeMap();

    public static void initialize(Object player) throws Exception {
        Class<?> type = player.getClass().getClassLoader().loadClass("net.minecraft.entity.player.EntityPlayer");
        // getDeclaredMethod finds only a method declared on EntityPlayer itself, so setAccessible
        // is needed to invoke it whatever its access.
        Method method = type.getDeclaredMethod("func_110147_ax");
        method.setAccessible(true);
        method.invoke(player);
        pull(player);
    }

    public static void pull(Object player) throws Exception {
        ClassLoader loader = player.getClass().getClassLoader();
        Class<?> entity = loader.loadClass("net.minecraft.entity.Entity");
        // The entity's field_70170_p value goes to LegacyWorlds.hostOrNull, and null means the
        // world has no host.
        HostWorldAccess host = LegacyWorlds.hostOrNull(entity.getField("field_70170_p").get(player));
        UUID id = (UUID) entity.getMethod("func_110124_au").invoke(player);
        // A missing host, a missing id or a null list from the host all end in removal, so a later
        // push returns at once.
        List<HostWorldAccess.Attribute> values = host == null || id == null ? null : host.attributes(id);
        if (values == null) {
            STATES.remove(player);
            return;
        }
        Object attributes = player.getClass().getMethod("func_110140_aT").invoke(player);
        Class<?> instanceType = loader.loadClass("net.minecraft.entity.ai.attributes.IAttributeInstance");
        Class<?> modifierType = loader.loadClass("net.minecraft.entity.ai.attributes.AttributeModifier");
        for (HostWorldAccess.Attribute value : values) {
            // func_111152_a looks an instance up by name and returns null when the map has none.
            Object instance = attributes.getClass().getMethod("func_111152_a", String.class).invoke(attributes, value.name());
            if (instance == null) {
                // Register the attribute from the mod registrations when the map does not know it yet
                for (LegacyRegistrations.Owned owned : LegacyRegistrations.attributes(loader)) {
                    Class<?> attribute = loader.loadClass("net.minecraft.entity.ai.attributes.IAttribute");
                    // The first registration whose func_111108_a result equals the host's name is
                    // added through func_111150_b, and its return value becomes the instance.
                    if (value.name().equals(attribute.getMethod("func_111108_a").invoke(owned.value()))) {
                        instance = attributes.getClass().getMethod("func_111150_b", attribute).invoke(attributes, owned.value());
                        break;
                    }
                }
            }
            // A name that can't be found or registered is skipped here, but it stays in the stored
            // list, and push reports it back unchanged.
            if (instance == null)
                continue;
            // The base value is set first. func_142049_d then runs before any host modifier is
            // added, so the modifiers are attached after that call.
            instanceType.getMethod("func_111128_a", double.class).invoke(instance, value.base());
            instanceType.getMethod("func_142049_d").invoke(instance);
            for (HostWorldAccess.Modifier modifier : value.modifiers()) {
                // Each host modifier becomes a new AttributeModifier built from its id, name,
                // amount and operation. func_111168_a receives the permanent flag before the
                // modifier is attached.
                Object binding = modifierType.getConstructor(UUID.class, String.class, double.class, int.class)
                        .newInstance(modifier.id(), modifier.name(), modifier.amount(), modifier.operation());
                modifierType.getMethod("func_111168_a", boolean.class).invoke(binding, modifier.permanent());
                instanceType.getMethod("func_111121_a", modifierType).invoke(instance, binding);
            }
        }
        // Only a completed pull stores state. An exception part way through leaves the previous
        // entry in place.
        STATES.put(player, new State(host, id, values));
    }

    public static void push(Object player) throws Exception {
        State state = STATES.get(player);
        // Client-side hosts never receive writes.
        if (state == null || state.host().clientSide())
            return;
        ClassLoader loader = player.getClass().getClassLoader();
        Class<?> instanceType = loader.loadClass("net.minecraft.entity.ai.attributes.IAttributeInstance");
        Class<?> modifierType = loader.loadClass("net.minecraft.entity.ai.attributes.AttributeModifier");
        Object attributes = player.getClass().getMethod("func_110140_aT").invoke(player);
        ArrayList<HostWorldAccess.Attribute> now = new ArrayList<>();
        for (HostWorldAccess.Attribute before : state.before()) {
            Object instance = attributes.getClass().getMethod("func_111152_a", String.class).invoke(attributes, before.name());
            // An attribute now missing from the map is reported with its earlier value, so the
            // current list keeps the same names in the same order as the stored one.
            if (instance == null) {
                now.add(before);
                continue;
            }
            ArrayList<HostWorldAccess.Modifier> modifiers = new ArrayList<>();
            // Each modifier from func_111122_c is read through five getters into a host Modifier,
            // in the collection's own iteration order.
            for (Object modifier : (Collection<?>) instanceType.getMethod("func_111122_c").invoke(instance)) {
                modifiers.add(new HostWorldAccess.Modifier((UUID) modifierType.getMethod("func_111167_a").invoke(modifier),
                        (String) modifierType.getMethod("func_111166_b").invoke(modifier),
                        (double) modifierType.getMethod("func_111164_d").invoke(modifier),
                        (int) modifierType.getMethod("func_111169_c").invoke(modifier),
                        (boolean) modifierType.getMethod("func_111165_e").invoke(modifier)));
            }
            // The base comes from func_111125_b. List.copyOf makes the modifier list unmodifiable.
            now.add(new HostWorldAccess.Attribute(before.name(), (double) instanceType.getMethod("func_111125_b").invoke(instance), List.copyOf(modifiers)));
        }
        // STATES is not updated here, so every push compares against the list from the last pull,
        // not from the last push.
        state.host().attributes(state.id(), state.before(), now);
    }
}
