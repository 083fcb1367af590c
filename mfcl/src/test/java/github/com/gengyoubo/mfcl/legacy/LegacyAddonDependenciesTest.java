/*
 * Checks LegacyAddonDependencies.validateFile over the mfclDependencies table of a mods.toml, in
 * which modern addons list the 1.7.10 mods they need. The table is fed through Toml, a map-backed
 * IConfigurable, and the report is one whose runtime did not start, with archives for alpha, beta
 * and gamma but only alpha loaded, at version 1.5. Errors come back in declaration order, each
 * tagged with the entry's index, and Context.explain gathers the runtime's own diagnostics.
 */
package github.com.gengyoubo.mfcl.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.com.gengyoubo.mfcl.api.LegacyModInfo;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.forgespi.language.IConfigurable;

import org.junit.jupiter.api.Test;

class LegacyAddonDependenciesTest {
    /** A parsed mods.toml: tables are maps, arrays of tables are lists of maps. */
    record Toml(Map<String, ?> values) implements IConfigurable {
        @Override @SuppressWarnings("unchecked")
        public <T> Optional<T> getConfigElement(String... key) {
            return Optional.ofNullable((T) at(key));
        }

        @Override @SuppressWarnings("unchecked")
        public List<? extends IConfigurable> getConfigList(String... key) {
            // Anything other than a list gives an empty list; each element must be a map or the
            // cast throws ClassCastException.
            return at(key) instanceof List<?> list
                    ? list.stream().map(table -> new Toml((Map<String, ?>) table)).toList() : List.of();
        }

        private Object at(String... key) {
            Object value = values;
            // Once a step hits a non-map, every later step stays null.
            for (String part : key) value = value instanceof Map<?, ?> table ? table.get(part) : null;
            return value;
        }
    }

    @Test
    void checksEachDeclarationOfTheAddon() {
        // Trace, entry by entry: [0] alpha at 1.5 fits [1.0,2.0); [1] beta was found but not
        // loaded; [2] alpha 1.5 misses [2.0,); [3] is CLIENT only, so it is not checked on a
        // dedicated server; [4] NORTH is no side; [5] ordering is refused; [6] Gamma differs from
        // gamma only by case; [7] is not mandatory. "stranger" is not among this file's mod IDs.
        // That gives six errors.
        Toml config = new Toml(Map.of("mfclDependencies", Map.of("stranger", List.of(), "addon", List.of(
                Map.of("modId", "alpha", "versionRange", "[1.0,2.0)"),
                Map.of("modId", "beta"),
                Map.of("modId", "alpha", "versionRange", "[2.0,)"),
                Map.of("modId", "clientonly", "side", "CLIENT"),
                Map.of("modId", "alpha", "side", "NORTH"),
                Map.of("modId", "alpha", "ordering", "AFTER"),
                Map.of("modId", "Gamma"),
                Map.of("modId", "optional", "mandatory", false)))));
        LegacyRuntimeService.Report report = LegacyModCatalogTest.report(LegacyRuntimeService.State.DEPENDENCY_ERRORS,
                List.of(LegacyModCatalogTest.archive("a.jar", "alpha"), LegacyModCatalogTest.archive("b.jar", "beta"),
                        LegacyModCatalogTest.archive("g.jar", "gamma")),
                LegacyDiagnostic.error("RUNTIME_CHECK_FAILED", "runtime is missing"));
        // The context carries the report and game folder that the messages and explain() draw on.
        LegacyAddonDependencies.Context context = LegacyAddonDependencies.Context.of(report, Path.of("game"));

        // Only "addon" is a modern mod ID of this file, and only alpha is in the loaded map.
        List<String> errors = LegacyAddonDependencies.validateFile(Set.of("addon"), config,
                Map.of("alpha", new LegacyModInfo("alpha", "Alpha", "1.5", "1.7.10")), Dist.DEDICATED_SERVER, context);

        assertEquals(6, errors.size(), errors::toString);
        assertEquals("mfclDependencies refers to unknown modern mod ID stranger in this file", errors.get(0));
        assertTrue(errors.get(1).startsWith("mfclDependencies.addon[1]: requires original Forge 1.7.10 mod beta "
                + "(any version), but it was not loaded: its JAR b.jar was found, but the 1.7.10 runtime did not start"),
                errors.get(1));
        assertEquals("mfclDependencies.addon[2]: requires original Forge 1.7.10 mod alpha [2.0,), but the loaded one "
                + "is version 1.5 (a.jar); replace it with a matching version.", errors.get(2));
        assertEquals("mfclDependencies.addon[4]: side must be BOTH, CLIENT or SERVER", errors.get(3));
        assertTrue(errors.get(4).startsWith("mfclDependencies.addon[5]: ordering is unsupported"), errors.get(4));
        // The close match gamma is offered with its JAR name.
        assertTrue(errors.get(5).contains("no JAR declaring mod ID Gamma was found in ")
                && errors.get(5).contains("Did you mean gamma (g.jar)?"), errors.get(5));
        assertTrue(context.explain().contains("MFCL did not start the 1.7.10 runtime because it found the problems "
                + "below") && context.explain().contains("[RUNTIME_CHECK_FAILED] runtime is missing"), context::explain);
    }
}
