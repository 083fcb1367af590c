/*
 * Runs LegacyRuntimeService.start on a temporary game folder and reads the two JSON logs it writes
 * under logs/mfcl: legacy-1.7.10.json with state, archives and diagnostics, and
 * runtime-1.7.10.json with preparation and boot details. Cases cover a game with no legacy mods, a
 * missing runtime whose automatic preparation is turned off by a system property, duplicate IDs
 * and missing dependencies that block start, and a boot that fails at the COREMODS stage, with and
 * without a manifest.
 */
package github.com.gengyoubo.mfcl.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import github.com.gengyoubo.mfcl.legacy.runtime.RuntimeInstaller;
import github.com.gengyoubo.mfcl.legacy1710.boot.LegacyLaunchLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.launchwrapper.Launch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class LegacyRuntimeServiceTest {
    @TempDir Path game;

    /**
     * Parses one of the files the service writes under logs/mfcl.
     */
    private JsonObject read(String file) throws IOException {
        return JsonParser.parseString(Files.readString(game.resolve("logs/mfcl").resolve(file))).getAsJsonObject();
    }

    @Test
    void reportsAGameWithoutLegacyMods() throws IOException {
        LegacyRuntimeService service = new LegacyRuntimeService();
        LegacyRuntimeService.Report report = service.start(game, game.resolve("mfcl/runtime/1.7.10"));
        assertEquals(LegacyRuntimeService.State.NO_LEGACY_MODS, report.state());
        assertFalse(report.legacyFmlStarted());
        assertEquals("1.7.10", report.sourceMinecraft());
        assertEquals(game.resolve("mods/1.7.10"), report.modDirectory());
        assertFalse(report.diagnostics().stream().anyMatch(LegacyDiagnostic::error));
        // Both logs are written even when nothing is loaded.
        assertEquals("NO_LEGACY_MODS", read("legacy-1.7.10.json").get("state").getAsString());
        assertEquals("NO_LEGACY_MODS", read("runtime-1.7.10.json").get("state").getAsString());
        assertEquals(game.resolve("logs/mfcl/legacy-1.7.10.json").toString(), report.reportFile());
    }

    @Test
    void skipsLegacyModsWhenTheRuntimeIsMissingAndSaysWhy() throws IOException {
        TestJars.mod(game.resolve("mods/1.7.10/alpha.jar"), "alpha", "1", "1.7.10", "");
        Path runtime = game.resolve("mfcl/runtime/1.7.10");
        LegacyRuntimeService service = new LegacyRuntimeService();
        // setProperty returns the old value or null; the finally block restores it so later tests
        // see the original setting.
        String previous = System.setProperty(RuntimeInstaller.AUTO_PREPARE_PROPERTY, "false");
        try {
            // Preparation is off, so the runtime directory stays missing when start runs.
            service.prepareRuntime(game, runtime, message -> { });
        } finally {
            if (previous == null) System.clearProperty(RuntimeInstaller.AUTO_PREPARE_PROPERTY);
            else System.setProperty(RuntimeInstaller.AUTO_PREPARE_PROPERTY, previous);
        }
        LegacyRuntimeService.Report report = service.start(game, runtime);

        assertEquals(LegacyRuntimeService.State.DEPENDENCY_ERRORS, report.state());
        assertEquals(1, report.archives().size());
        LegacyDiagnostic summary = report.diagnostics().get(0);
        assertEquals("RUNTIME_CHECK_FAILED", summary.code());
        assertTrue(summary.message().contains("(automatic preparation is disabled by -Dmfcl.autoPrepareRuntime=false)"),
                summary::message);
        // Nothing is loaded when start stops at dependency errors.
        assertEquals(List.of(), List.copyOf(service.loadedModIds()));
        JsonObject written = read("legacy-1.7.10.json");
        assertEquals("DEPENDENCY_ERRORS", written.get("state").getAsString());
        assertEquals(game.resolve("mods/1.7.10/alpha.jar").toString(),
                written.getAsJsonArray("archives").get(0).getAsJsonObject().get("file").getAsString());
        assertEquals("RUNTIME_CHECK_FAILED", written.getAsJsonArray("diagnostics").get(0).getAsJsonObject()
                .get("code").getAsString());
        // The reason preparation was skipped is logged on its own.
        assertEquals("automatic preparation is disabled by -Dmfcl.autoPrepareRuntime=false",
                read("runtime-1.7.10.json").get("preparation").getAsString());
    }

    @Test
    void blocksOnDuplicateAndMissingDependencies() throws IOException {
        TestJars.runtime(game.resolve("runtime"));
        // alpha needs Forge, beta and gamma@[2,); beta only orders after delta, which is not
        // required.
        TestJars.mod(game.resolve("mods/1.7.10/alpha.jar"), "alpha", "1", "1.7.10",
                "required-after:Forge@[10.13,);required-after:beta;required-after:gamma@[2,)");
        TestJars.mod(game.resolve("mods/1.7.10/beta.jar"), "beta", "1", "1.7.10", "after:delta");
        // A root JAR declaring alpha again, so DUPLICATE_MOD names both files.
        TestJars.mod(game.resolve("mods/alpha-1.7.10.jar"), "alpha", "1", "1.7.10", "");
        // Only codechicken.Core is expected missing, so test.alpha.Main counts as found among the
        // scanned archives.
        TestJars.jar(game.resolve("mods/1.7.10/epsilon.jar"), Map.of(
                "E.class", TestJars.modClass("E", Map.of("modid", "epsilon")),
                "dependencies.info", TestJars.text("[{\"class\":\"test.alpha.Main\"},{\"class\":\"codechicken.Core\"}]")));

        LegacyRuntimeService.Report report = new LegacyRuntimeService().start(game, game.resolve("runtime"));

        assertEquals(LegacyRuntimeService.State.DEPENDENCY_ERRORS, report.state());
        // Forge and the optional after:delta raise nothing; gamma and codechicken.Core do.
        assertEquals(List.of("DUPLICATE_MOD", "MISSING_DEPENDENCY", "MISSING_DEPENDENCY"),
                report.diagnostics().stream().map(LegacyDiagnostic::code).toList());
        assertEquals("Mod ID alpha is declared by both alpha.jar and alpha-1.7.10.jar; remove one of them",
                report.diagnostics().get(0).message());
        assertTrue(report.diagnostics().get(1).message().startsWith("alpha.jar requires gamma@[2,)"));
        assertTrue(report.diagnostics().get(2).message().startsWith("epsilon.jar lists codechicken.Core"));
    }

    /** Without a manifest the check passes with a notice, and the launch takes the runtime directory's JARs. */
    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void bootsTheCheckedRuntimeInItsOwnLoaderAndReportsTheDriversFailure(boolean withManifest) throws Exception {
        TestJars.mod(game.resolve("mods/1.7.10/alpha.jar"), "alpha", "1", "1.7.10", "");
        Path runtime = TestJars.runtime(game.resolve("runtime"));
        // The runtime's libraries supply ASM to the legacy1710 transformers; the SRG JAR is no JAR at all.
        StringBuilder inputs = new StringBuilder("{\"file\":\"" + LegacyRuntimeCheck.SRG_JAR + "\",\"sha256\":\""
                + LegacyDiscovery.sha256(runtime.resolve(LegacyRuntimeCheck.SRG_JAR)) + "\"}");
        for (Class<?> library : List.of(org.objectweb.asm.ClassVisitor.class, org.objectweb.asm.tree.ClassNode.class,
                org.objectweb.asm.tree.analysis.Analyzer.class)) {
            // Each ASM JAR is located through its class's code source and copied in under its file
            // name.
            Path jar = Path.of(library.getProtectionDomain().getCodeSource().getLocation().toURI());
            Files.copy(jar, runtime.resolve(jar.getFileName()));
            inputs.append(",{\"file\":\"").append(jar.getFileName()).append("\",\"sha256\":\"")
                    .append(LegacyDiscovery.sha256(jar)).append("\"}");
        }
        Path manifest = runtime.resolve("runtime-manifest.json");
        // Swaps the first object of the inputs array for the SRG entry and the ASM JARs; the
        // remaining original entries follow unchanged.
        Files.writeString(manifest, Files.readString(manifest).replaceFirst("\"inputs\":\\[\\{[^}]*}",
                "\"inputs\":[" + inputs));
        // Without a manifest, a RUNTIME_MANIFEST_MISSING notice comes before the failure.
        if (!withManifest) Files.delete(manifest);

        LegacyRuntimeService service = new LegacyRuntimeService();
        LegacyRuntimeService.Report report = service.start(game, runtime);

        // The runtime holds no FML classes, so booting fails loading this remapper.
        String missing = "java.lang.ClassNotFoundException: cpw.mods.fml.common.asm.transformers.deobf.FMLDeobfuscatingRemapper";
        assertEquals(LegacyRuntimeService.State.RUNTIME_FAILED, report.state());
        assertEquals(withManifest ? List.of("RUNTIME_FAILED") : List.of("RUNTIME_MANIFEST_MISSING", "RUNTIME_FAILED"),
                report.diagnostics().stream().map(LegacyDiagnostic::code).toList());
        assertTrue(report.diagnostics().get(withManifest ? 0 : 1).message().contains(missing),
                report.diagnostics().get(withManifest ? 0 : 1)::message);
        // The launch loader is installed before the failure, and stays in place.
        assertTrue(Launch.classLoader instanceof LegacyLaunchLoader);
        // No runtime is kept after a failed boot.
        assertEquals(null, service.runtime());
        JsonObject boot = read("runtime-1.7.10.json").getAsJsonObject("boot");
        // The boot log records the stage reached and the failure text.
        assertEquals("COREMODS", boot.get("stage").getAsString());
        assertEquals(missing, boot.get("failure").getAsString());
        assertEquals("RUNTIME_FAILED", read("legacy-1.7.10.json").get("state").getAsString());
    }
}
