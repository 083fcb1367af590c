/*
 * Builds old Forge events through reflection against the legacy class loader, posts them on the
 * legacy MinecraftForge event bus, and returns what listeners left behind: the cancel flag and,
 * for hurt, fall and break speed, the possibly changed number. Classes and the bus post method are
 * resolved once in the constructor, while event classes are loaded on each call. A Damage
 * description becomes a legacy damage source by reusing a cached static source when no entity is
 * involved, or by building an entity-based source otherwise, and then applying the requested
 * flags.
 */
package github.com.gengyoubo.mfcl.bridge;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Posts old Forge player and living events. */
public final class LegacyPlayerEvents {
    /**
     * Whether a listener canceled the event, and the event's numeric field as listeners left it.
     */
    public record Result(boolean canceled, float value) {}
    /**
     * Damage type name, flag switches, and optional UUIDs of the direct and attacking entities.
     */
    public record Damage(String type, boolean fire, boolean projectile, boolean magic, boolean explosion,
                         boolean bypassArmor, boolean absolute, boolean creative, UUID direct, UUID attacker) {}

    private final LegacyServices services;
    private final ClassLoader loader;
    private final Class<?> event;
    private final Class<?> living;
    private final Class<?> player;
    private final Class<?> block;
    private final Class<?> stack;
    private final Class<?> source;
    private final Method post;
    /**
     * Static DamageSource constants keyed by their type string; filled once in the constructor and
     * only read afterwards.
     */
    private final Map<String, Object> staticSources = new HashMap<>();

    public LegacyPlayerEvents(LegacyServices services) throws Exception {
        this.services = services;
        loader = services.loader();
        event = loader.loadClass("cpw.mods.fml.common.eventhandler.Event");
        living = loader.loadClass("net.minecraft.entity.EntityLivingBase");
        player = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
        block = loader.loadClass("net.minecraft.block.Block");
        stack = loader.loadClass("net.minecraft.item.ItemStack");
        source = loader.loadClass("net.minecraft.util.DamageSource");
        post = loader.loadClass("cpw.mods.fml.common.eventhandler.EventBus").getMethod("post", event);
        // Only public static fields of DamageSource's own type are considered; putIfAbsent keeps
        // the first constant when two share a type string.
        for (Field field : source.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != source) continue;
            Object value = field.get(null);
            if (value != null) staticSources.putIfAbsent((String)source.getField("field_76373_n").get(value), value);
        }
    }

    /** Deliver an already-constructed old event through the legacy EventBus. */
    public boolean post(Object oldEvent) throws Exception {
        // The bus is looked up on every post, so no bus reference is kept between calls.
        Object bus = loader.loadClass("net.minecraftforge.common.MinecraftForge").getField("EVENT_BUS").get(null);
        // The post method's Boolean result is returned as the canceled flag.
        return (Boolean)post.invoke(bus, oldEvent);
    }

    /** The old LivingHurtEvent amount field is spelled {@code ammount}. */
    public Result hurt(Object world, Object actor, Damage damage, float amount) throws Exception {
        Class<?> type = loader.loadClass("net.minecraftforge.event.entity.living.LivingHurtEvent");
        // The amount listeners see starts as the given value and is read back after posting.
        Object value = type.getConstructor(living, source, float.class).newInstance(actor, source(world, damage), amount);
        boolean canceled = post(value);
        // Listeners may change the amount even when they cancel; both values are returned and the
        // caller decides.
        return new Result(canceled, type.getField("ammount").getFloat(value));
    }

    public boolean update(Object actor) throws Exception {
        return post(loader.loadClass("net.minecraftforge.event.entity.living.LivingEvent$LivingUpdateEvent")
                .getConstructor(living).newInstance(actor));
    }

    public Result fall(Object actor, float distance) throws Exception {
        Class<?> type = loader.loadClass("net.minecraftforge.event.entity.living.LivingFallEvent");
        Object value = type.getConstructor(living, float.class).newInstance(actor, distance);
        boolean canceled = post(value);
        return new Result(canceled, type.getField("distance").getFloat(value));
    }

    public Result breakSpeed(Object actor, String legacyBlock, int metadata, float original, int x, int y, int z)
            throws Exception {
        // The block is found in the legacy block registry by its name, and the lookup result goes
        // to the event constructor as it is.
        Object registry = block.getField("field_149771_c").get(null);
        Object target = registry.getClass().getMethod("func_82594_a", String.class).invoke(registry, legacyBlock);
        Class<?> type = loader.loadClass("net.minecraftforge.event.entity.player.PlayerEvent$BreakSpeed");
        Object value = type.getConstructor(player, block, int.class, float.class, int.class, int.class, int.class)
                .newInstance(actor, target, metadata, original, x, y, z);
        boolean canceled = post(value);
        // newSpeed carries any listener change to the break speed.
        return new Result(canceled, type.getField("newSpeed").getFloat(value));
    }

    /** Return only tooltip lines appended by old event listeners. */
    public List<String> tooltip(LegacyClientData.Stack value, Object actor, List<String> initial, boolean advanced) throws Exception {
        // Listeners get a mutable copy, so the caller's list is never changed.
        ArrayList<String> lines = new ArrayList<>(initial);
        Object oldEvent = loader.loadClass("net.minecraftforge.event.entity.player.ItemTooltipEvent")
                .getConstructor(stack, player, List.class, boolean.class)
                .newInstance(services.items().materialize(value), actor, lines, advanced);
        post(oldEvent);
        return lines.size() <= initial.size() ? List.of() : List.copyOf(lines.subList(initial.size(), lines.size()));
    }

    private Object source(Object world, Damage description) throws Exception {
        // Entity UUIDs are resolved in the given world, and an unresolved id is treated as absent.
        Object direct = description.direct() == null ? null : LegacyWorlds.entity(world, description.direct());
        Object attacker = description.attacker() == null ? null : LegacyWorlds.entity(world, description.attacker());
        // With no entity involved, a cached static source of the same type is returned as it is.
        if (direct == null && attacker == null) {
            Object known = staticSources.get(description.type());
            if (known != null) return known;
        }
        Object result;
        if (direct == null && attacker == null) {
            // Otherwise a new plain source is made through its non-public String constructor.
            Constructor<?> constructor = source.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
            result = constructor.newInstance(description.type());
        } else if (attacker == null || attacker == direct || direct == null) {
            // One resolved entity, or the same entity in both roles, gives a direct entity source
            // built from whichever is present, preferring the direct entity.
            result = loader.loadClass("net.minecraft.util.EntityDamageSource")
                    .getConstructor(String.class, loader.loadClass("net.minecraft.entity.Entity"))
                    .newInstance(description.type(), direct == null ? attacker : direct);
        } else {
            // Two distinct entities give an indirect source carrying both the direct entity and
            // the attacker.
            Class<?> entity = loader.loadClass("net.minecraft.entity.Entity");
            result = loader.loadClass("net.minecraft.util.EntityDamageSourceIndirect")
                    .getConstructor(String.class, entity, entity).newInstance(description.type(), direct, attacker);
        }
        // Each requested flag is set by calling the matching setter on the resulting source.
        if (description.fire()) flag(result, "func_76361_j");
        if (description.projectile()) flag(result, "func_76349_b");
        if (description.magic()) flag(result, "func_82726_p");
        if (description.explosion()) flag(result, "func_94540_d");
        if (description.bypassArmor()) flag(result, "func_76348_h");
        if (description.absolute()) flag(result, "func_151518_m");
        if (description.creative()) flag(result, "func_76359_i");
        return result;
    }

    private void flag(Object damageSource, String setter) throws Exception {
        // The setter is looked up as declared on DamageSource itself and made accessible, since it
        // may be non-public.
        Method method = source.getDeclaredMethod(setter);
        method.setAccessible(true);
        method.invoke(damageSource);
    }
}
