/*
 * Builds a LegacyModCatalog from a runtime report plus the mod IDs the runtime says it loaded, and
 * checks its entries, failure text and the Forge completion line adjusted by the loaded count.
 * RuntimeModAccounting.install keeps that line in static state and passes it to a sink. archive()
 * and report() are reused by LegacyAddonDependenciesTest.
 */
package github.com.gengyoubo.mfcl.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class LegacyModCatalogTest {
    static final String LINE = "Mod loading complete - 12 mods loaded";

    /**
     * Each ID becomes a LegacyMod with version 1.5 for Minecraft 1.7.10; the path is made
     * absolute.
     */
    static LegacyArchive archive(String file, String... ids) {
        return new LegacyArchive(Path.of(file).toAbsolutePath().toString(), "", Arrays.stream(ids)
                .map(id -> new LegacyMod(id, id, "1.5", "1.7.10", "", "@Mod", List.of())).toList(),
                "", "", List.of(), Set.of(), List.of(), List.of());
    }

    static LegacyRuntimeService.Report report(LegacyRuntimeService.State state, List<LegacyArchive> archives,
                                              LegacyDiagnostic... diagnostics) {
        // legacyFmlStarted is true only for LEGACY_FML_STARTED.
        boolean started = state == LegacyRuntimeService.State.LEGACY_FML_STARTED;
        return new LegacyRuntimeService.Report("1.7.10", "1.20.1", state, started, Path.of("mods/1.7.10"),
                "logs/mfcl/legacy-1.7.10.json", archives, List.of(diagnostics));
    }

    @Test
    void listsTheArchiveModsAndCountsTheLoadedOnesIntoForgesLine() {
        // Trace: alpha from a.jar is loaded, beta is not, and Forge and the second alpha from
        // b.jar are left out. FML is left out too, while aaa and zeta appear sorted as runtime
        // entries. Three loaded mods turn 12 into 15.
        LegacyModCatalog catalog = LegacyModCatalog.from(report(LegacyRuntimeService.State.LEGACY_FML_STARTED,
                List.of(archive("a.jar", "alpha", "Forge", "beta"), archive("b.jar", "alpha"))),
                Set.of("alpha", "FML", "zeta", "aaa"));

        assertEquals(List.of("alpha:a.jar:true", "beta:a.jar:false", "aaa:(runtime):true", "zeta:(runtime):true"),
                catalog.entries().stream().map(e -> e.mod().id() + ":" + e.file() + ":" + e.loaded()).toList());
        assertEquals("", catalog.failure());
        // The version map overrides the archive's 1.5 for alpha.
        assertEquals("2.0", catalog.loadedMods(Map.of("alpha", "2.0")).get("alpha").version());
        assertEquals("Mod loading complete - 15 mods loaded", catalog.completionMessage(LINE));
        // A line not in Forge's format is returned unchanged.
        assertEquals("Mods loaded: 12", catalog.completionMessage("Mods loaded: 12"));

        List<String> shown = new ArrayList<>();
        // The sink gets the adjusted line once, and completionMessage() returns the same text
        // later.
        RuntimeModAccounting.install(catalog, 12, shown::add);
        assertEquals(List.of("Mod loading complete - 15 mods loaded"), shown);
        assertEquals(shown.get(0), RuntimeModAccounting.completionMessage());
    }

    @Test
    void aRuntimeThatDidNotStartLoadsNothingAndNamesItsFirstError() {
        LegacyModCatalog blocked = LegacyModCatalog.from(report(LegacyRuntimeService.State.DEPENDENCY_ERRORS,
                List.of(archive("a.jar", "alpha")), LegacyDiagnostic.notice("N", "note"),
                LegacyDiagnostic.error("X", "first"), LegacyDiagnostic.error("Y", "second")), Set.of("alpha"));
        // alpha is in the ID set, but a runtime that did not start counts nothing.
        assertEquals(0, blocked.loadedCount());
        // The notice is skipped; the first error's message is the failure.
        assertEquals("first", blocked.failure());
        assertEquals(LINE, blocked.completionMessage(LINE));
        List<String> shown = new ArrayList<>();
        RuntimeModAccounting.install(blocked, 12, shown::add);
        assertEquals(List.of(), shown);
        // The second install clears the stored line, so completionMessage() is null.
        assertNull(RuntimeModAccounting.completionMessage());

        // With no error diagnostic, the failure is the state's name.
        assertEquals("RUNTIME_FAILED", LegacyModCatalog.from(report(LegacyRuntimeService.State.RUNTIME_FAILED,
                List.of()), Set.of()).failure());
    }
}
