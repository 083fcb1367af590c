/*
 * Turns legacy string keys into registry ids. A key that already parses is used unchanged, and
 * anything else is sanitized by baseId(). validate() records suffixed ids for keys whose results
 * collide, in a shared map that id() consults first, so it should run before ids reach a registry.
 * previousId() and remap() redirect saved-world entries stored under the hex-encoded form to the
 * current ids.
 */
package github.com.gengyoubo.mfcl.content;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyDiagnostics;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.MissingMappingsEvent;

import org.slf4j.Logger;

public final class LegacyRegistryIds {
    private LegacyRegistryIds() {}

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<String, ResourceLocation> DISAMBIGUATED = new ConcurrentHashMap<>();

    public static ResourceLocation id(String key) {
        ResourceLocation assigned = DISAMBIGUATED.get(key);
        return assigned == null ? baseId(key) : assigned;
    }

    private static ResourceLocation baseId(String key) {
        // m_135820_ returns null for text that is not a valid id, which selects the sanitizing
        // path below.
        ResourceLocation parsed = ResourceLocation.m_135820_(key);
        if (parsed != null) {
            return parsed;
        }
        int colon = key.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : key.substring(0, colon);
        String path = colon < 0 ? key : key.substring(colon + 1);
        // Example: Mod:FireBall fails to parse and becomes mod:fire_ball.
        return ResourceLocation.fromNamespaceAndPath(normalize(namespace, false),
                normalize(path, true));
    }

    /**
     * Paths get camel case split first, so HTMLParser becomes HTML_Parser and then html_parser.
     * Any character outside the allowed set becomes its hex code between underscores, so a space
     * becomes _20_. Only paths may keep a slash.
     */
    private static String normalize(String value, boolean path) {
        if (path) {
            value = value.replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2")
                    .replaceAll("([a-z0-9])([A-Z])", "$1_$2");
        }
        StringBuilder result = new StringBuilder();
        value.toLowerCase(Locale.ROOT).codePoints().forEach(c -> {
            if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_'
                    || c == '-' || c == '.' || path && c == '/') {
                result.appendCodePoint(c);
            } else {
                result.append('_').append(Integer.toHexString(c)).append('_');
            }
        });
        return result.toString();
    }

    /**
     * Recipes without an output fall back to the mfcl namespace.
     */
    public static String recipeNamespace(LegacyClientData.Stack output) {
        return output == null ? "mfcl" : id(output.key()).m_135827_();
    }

    /**
     * Example: the invalid key A becomes mfcl:legacy/41, built from its UTF-8 bytes.
     */
    static ResourceLocation previousId(String key) {
        ResourceLocation parsed = ResourceLocation.m_135820_(key);
        return parsed != null ? parsed : ResourceLocation.fromNamespaceAndPath("mfcl",
                "legacy/" + HexFormat.of().formatHex(key.getBytes(StandardCharsets.UTF_8)));
    }

    /** Reserves final IDs for all discovered entries in deterministic original-key order. */
    static synchronized void validate(Collection<String> keys) {
        Map<ResourceLocation, String> names = new HashMap<>();
        // Sorting makes the winner of a collision independent of collection order: a:Foo sorts
        // before a:foo, so a:Foo keeps a:foo and a:foo becomes a:foo_2.
        for (String key : new TreeSet<>(keys)) {
            ResourceLocation id = id(key);
            String previous = names.putIfAbsent(id, key);
            if (previous == null) {
                continue;
            }
            int suffix = 2;
            ResourceLocation candidate;
            // Suffixes count up from 2 and skip both ids already taken and ids that some key
            // spells out literally, so a suffixed id never takes a later key's own id.
            do {
                candidate = ResourceLocation.fromNamespaceAndPath(id.m_135827_(),
                        id.m_135815_() + "_" + suffix++);
            } while (names.containsKey(candidate) || keys.contains(candidate.toString()));
            DISAMBIGUATED.put(key, candidate);
            names.put(candidate, key);
            LOGGER.warn("MFCL: legacy names {} and {} both map to {}; using {} for {}",
                    previous, key, id, candidate, key);
        }
    }

    static <T> void remap(List<MissingMappingsEvent.Mapping<T>> missing,
            Map<String, T> entries) {
        Map<ResourceLocation, T> previous = new HashMap<>();
        entries.forEach((key, value) -> {
            // Only keys whose stored form differs from their current id can need remapping.
            if (!previousId(key).equals(id(key))) {
                previous.put(previousId(key), value);
            }
        });
        for (MissingMappingsEvent.Mapping<T> mapping : missing) {
            T target = previous.get(mapping.getKey());
            // Unresolved mappings are reported only for the mfcl namespace or a namespace that
            // some current entry uses; mappings in other namespaces are left untouched.
            if (target != null) {
                mapping.remap(target);
            } else if (mapping.getKey().m_135827_().equals("mfcl")
                    || entries.keySet().stream().anyMatch(key -> id(key)
                            .m_135827_().equals(mapping.getKey().m_135827_()))) {
                LegacyDiagnostics.missingMapping("saved " + mapping.getKey(),
                        "saved world references an entry that is no longer loaded");
            }
        }
    }
}
