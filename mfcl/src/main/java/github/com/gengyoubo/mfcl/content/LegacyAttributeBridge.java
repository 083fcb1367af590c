/*
 * Converts legacy attributes from LegacyRegistrations into modern RangedAttribute objects and
 * exposes them for registration. The constructor runs inside the legacy item context and reads
 * each attribute's name, default, range and boolean flag by reflection. It skips names starting
 * with generic. and two listed exceptions. register then adds each attribute to the registry under
 * its derived key, and players attaches every one to EntityType.f_20532_. Both rely on the maps
 * the constructor filled.
 */
package github.com.gengyoubo.mfcl.content;

import github.com.gengyoubo.mfcl.bridge.LegacyRegistrations;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.registries.RegisterEvent;

/** Turns original non-vanilla IAttributes into modern ranged attributes, keyed by their original names. */
public final class LegacyAttributeBridge {
    /**
     * Keeps the first attribute per original name. modernKeys holds the matching registry id, and
     * both maps keep discovery order.
     */
    private final Map<String, Attribute> byOriginalName = new LinkedHashMap<>();
    private final Map<String, String> modernKeys = new LinkedHashMap<>();

    LegacyAttributeBridge(LegacyServices services) throws Exception {
        services.items().inLegacy(() -> {
            Class<?> iface = services.loader().loadClass("net.minecraft.entity.ai.attributes.IAttribute");
            for (LegacyRegistrations.Owned owned : LegacyRegistrations.attributes(services.loader())) {
                Object attribute = owned.value(); String name = (String) iface.getMethod("func_111108_a").invoke(attribute);
                if (name.startsWith("generic.") || name.equals("horse.jumpStrength") || name.equals("zombie.spawnReinforcements")) continue;
                double base = (Double) iface.getMethod("func_111110_b").invoke(attribute);
                // The range comes from clamping the extremes: clamping -Double.MAX_VALUE yields
                // the minimum and clamping Double.MAX_VALUE yields the maximum.
                double min = (Double) iface.getMethod("func_111109_a", double.class).invoke(attribute, -Double.MAX_VALUE);
                double max = (Double) iface.getMethod("func_111109_a", double.class).invoke(attribute, Double.MAX_VALUE);
                // Attributes owned by minecraft are namespaced under mfcl. Colons in the name
                // become slashes, so a:b with owner mod gives mod:legacy_attribute/a/b before
                // LegacyRegistryIds.id processes it.
                String owner = owned.owner().equals("minecraft") ? "mfcl" : owned.owner();
                String key = LegacyRegistryIds.id(owner + ":legacy_attribute/" + name.replace(':', '/')).toString();
                Attribute modern = new RangedAttribute(name, base, min, max)
                        .m_22084_((Boolean) iface.getMethod("func_111111_c").invoke(attribute));
                // When a name repeats, the later attribute is dropped and its key is not recorded,
                // so both maps always share the same names.
                if (byOriginalName.putIfAbsent(name, modern) == null) modernKeys.put(name, key);
            } return null;
        });
    }

    /** @return the modern attribute registered for {@code originalName}, or {@code null} if none was synthesised. */
    public Attribute type(String originalName) { return byOriginalName.get(originalName); }

    /** Read-only view of every synthesised attribute. */
    Map<String, Attribute> types() { return Collections.unmodifiableMap(byOriginalName); }

    void register(RegisterEvent event) {
        // Every name in byOriginalName received a key in the constructor, so this lookup is never
        // null.
        event.register(Registries.f_256728_, registry -> byOriginalName.forEach((name, attribute) ->
                registry.register(ResourceLocation.parse(modernKeys.get(name)), attribute)));
    }

    void players(EntityAttributeModificationEvent event) {
        byOriginalName.values().forEach(attribute -> event.add(EntityType.f_20532_, attribute));
    }
}
