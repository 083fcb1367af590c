/*
 * Checks LegacyRuntimeCheck.errors against runtime directories built by TestJars.runtime, some
 * with a rewritten manifest, by the codes of the diagnostics it returns. It then checks run():
 * with no legacy archives, problems stay notices; with one, they become errors behind a
 * RUNTIME_CHECK_FAILED summary that names the skipped archives, the problems, the reason and the
 * fix.
 */
package github.com.gengyoubo.mfcl.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyRuntimeCheckTest {
    @TempDir Path game;

    private List<String> codes(Path runtime) {
        return LegacyRuntimeCheck.errors(runtime).stream().map(LegacyDiagnostic::code).toList();
    }

    /**
     * Starts from a complete runtime and replaces only its manifest.
     */
    private Path manifest(String text) throws IOException {
        Path runtime = TestJars.runtime(game.resolve("runtime"));
        Files.writeString(runtime.resolve("runtime-manifest.json"), text);
        return runtime;
    }

    @Test
    void reportsEachProblemOfARuntimeDirectory() throws IOException {
        // A runtime as TestJars builds it yields no diagnostics.
        assertEquals(List.of(), codes(TestJars.runtime(game.resolve("ok"))));
        assertEquals(List.of("RUNTIME_DIRECTORY_MISSING"), codes(game.resolve("absent")));
        Files.createDirectories(game.resolve("empty"));
        assertEquals(List.of("RUNTIME_INPUT_MISSING"), codes(game.resolve("empty")));
        assertEquals(List.of("RUNTIME_MANIFEST_INVALID"), codes(manifest("[")));
        // A wrong Forge version and no inputs: three codes, in this order.
        assertEquals(List.of("RUNTIME_VERSION_MISMATCH", "RUNTIME_MANIFEST_INVALID", "RUNTIME_INPUT_MISSING"),
                codes(manifest("{\"minecraft\":\"1.7.10\",\"forge\":\"10.13.2\"}")));
        String hash = "\"sha256\":\"" + "0".repeat(64) + "\"";
        assertEquals(List.of("RUNTIME_CHECKSUM_MISMATCH", "RUNTIME_MANIFEST_INVALID", "RUNTIME_INPUT_MISSING",
                        "RUNTIME_RESOURCE_MISSING"),
                codes(manifest("{\"minecraft\":\"1.7.10\",\"forge\":\"10.13.4.1614\",\"inputs\":["
                        + "{\"file\":\"" + LegacyRuntimeCheck.SRG_JAR + "\"," + hash + "},"
                        + "{\"file\":\"libs/x.jar\"," + hash + "},{\"file\":\"y.jar\"," + hash + "}],"
                        + "\"resources\":[{\"file\":\"languages.zip\"," + hash + "}]}")));
    }

    @Test
    void legacyModsTurnProblemsIntoErrorsLedByASummaryWithAdvice() throws IOException {
        // An existing but empty runtime directory.
        Path runtime = game.resolve("mfcl/runtime/1.7.10");
        Files.createDirectories(runtime);
        // With no archives to load, both problems stay notices.
        List<LegacyDiagnostic> quiet = LegacyRuntimeCheck.run(game, runtime, List.of());
        assertEquals(List.of("RUNTIME_INPUT_MISSING", "RUNTIME_MANIFEST_MISSING"),
                quiet.stream().map(LegacyDiagnostic::code).toList());
        assertFalse(quiet.stream().anyMatch(LegacyDiagnostic::error));

        LegacyArchive archive = new LegacyDiscovery().inspect(
                TestJars.mod(game.resolve("mods/1.7.10/alpha.jar"), "alpha", "1", "1.7.10", ""));
        // The "offline" reason ends up in the summary's advice.
        List<LegacyDiagnostic> blocked = LegacyRuntimeCheck.run(game, runtime, List.of(archive), "offline");
        assertEquals(List.of("RUNTIME_CHECK_FAILED", "RUNTIME_INPUT_MISSING", "RUNTIME_MANIFEST_MISSING"),
                blocked.stream().map(LegacyDiagnostic::code).toList());
        // The summary leads, the missing input becomes an error, and the missing manifest stays a
        // notice.
        assertEquals(List.of(true, true, false), blocked.stream().map(LegacyDiagnostic::error).toList());
        String summary = blocked.get(0).message();
        assertTrue(summary.contains("1 legacy archive(s) were skipped (alpha.jar)"), summary);
        assertTrue(summary.contains("Problems: Missing runtime input " + LegacyRuntimeCheck.SRG_JAR + ". "), summary);
        assertTrue(summary.contains("Maven Central servers (offline). Fix: restart the game with internet access"), summary);
        assertTrue(summary.contains("folder to " + runtime + '.'), summary);

        // Seven inputs, none present in the runtime directory.
        String entries = "";
        for (int i = 0; i < 7; i++) entries += (i == 0 ? "" : ",") + "{\"file\":\"m" + i + ".jar\",\"sha256\":\"0\"}";
        Files.writeString(runtime.resolve("runtime-manifest.json"), "{\"minecraft\":\"1.7.10\",\"forge\":\""
                + LegacyRuntimeCheck.FORGE + "\",\"inputs\":[" + entries + "]}");
        summary = LegacyRuntimeCheck.run(game, runtime, List.of(archive)).get(0).message();
        // The summary names one input and folds the remaining ones into a count rather than
        // listing each.
        assertTrue(summary.contains("Missing runtime input m4.jar; and 3 more. MFCL downloads"), summary);
    }
}
