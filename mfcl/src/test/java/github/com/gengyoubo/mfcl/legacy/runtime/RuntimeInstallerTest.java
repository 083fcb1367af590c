/*
 * Checks RuntimeInstaller from the outside. prepareIfNeeded() must act only when a 1.7.10 mod is
 * present and the runtime is unusable, and must respect the auto-prepare system property.
 * install() must keep the current runtime and leave no stray files when a download misses its
 * pinned hash. languageLibraries() must reject unpinned Scala libraries, and main() must honour
 * its directory options.
 */
package github.com.gengyoubo.mfcl.legacy.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.com.gengyoubo.mfcl.legacy.LegacyDiscovery;
import github.com.gengyoubo.mfcl.legacy.TestJars;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarInputStream;
import java.util.jar.JarEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuntimeInstallerTest {
    /**
     * JUnit gives each test method a new empty directory, so the checks below see no files left by
     * the other tests.
     */
    @TempDir Path game;

    @Test
    void preparesOnlyForLegacyModsAndOnlyWhenAllowed() throws IOException {
        Path runtime = game.resolve("mfcl/runtime/1.7.10");
        List<String> progress = new ArrayList<>();
        // With no mods at all, the call returns null and reports no progress.
        assertNull(RuntimeInstaller.prepareIfNeeded(game, runtime, progress::add));
        assertEquals(List.of(), progress);

        // A mod that accepts 1.7.10 under mods/1.7.10 makes preparation needed from here on.
        TestJars.mod(game.resolve("mods/1.7.10/alpha.jar"), "alpha", "1", "1.7.10", "");
        // setProperty returns the previous value, which the finally block restores or clears so
        // the later tests do not run with preparation disabled.
        String previous = System.setProperty(RuntimeInstaller.AUTO_PREPARE_PROPERTY, "false");
        try {
            // When disabled, the call returns the reason as a string instead of preparing, after
            // one progress line saying the runtime is not usable.
            assertEquals("automatic preparation is disabled by -Dmfcl.autoPrepareRuntime=false",
                    RuntimeInstaller.prepareIfNeeded(game, runtime, progress::add));
            assertTrue(progress.get(0).startsWith("Private Forge 1.7.10 runtime is not usable"), progress::toString);
            TestJars.runtime(runtime);
            // Once a valid runtime exists, the call returns null and reports nothing, so the list
            // keeps its single earlier line.
            assertNull(RuntimeInstaller.prepareIfNeeded(game, runtime, progress::add));
            assertEquals(1, progress.size());
        } finally {
            if (previous == null) System.clearProperty(RuntimeInstaller.AUTO_PREPARE_PROPERTY);
            else System.setProperty(RuntimeInstaller.AUTO_PREPARE_PROPERTY, previous);
        }
    }

    @Test
    void keepsThePinsAndTheCurrentRuntimeWhenADownloadDiffers() throws IOException {
        Path runtime = game.resolve("runtime");
        Files.createDirectories(runtime.resolve("old"));
        List<String> urls = new ArrayList<>();
        RuntimeInstaller installer = new RuntimeInstaller(runtime, game.resolve("downloads"), message -> { },
                (url, target) -> { urls.add(url); Files.writeString(target, "not the pinned file"); });
        IOException failure = assertThrows(IOException.class, () -> installer.install(true));
        assertTrue(failure.getMessage().contains("expected " + RuntimeInstaller.VERSION_JSON.hash()), failure::getMessage);
        // Three requests for the same version JSON URL show the mismatching file is fetched three
        // times before install gives up, and that nothing after the first pin is downloaded.
        assertEquals(List.of(RuntimeInstaller.VERSION_JSON.url(), RuntimeInstaller.VERSION_JSON.url(),
                RuntimeInstaller.VERSION_JSON.url()), urls);
        assertTrue(Files.isDirectory(runtime.resolve("old")));
        // Only the download cache, the runtime and runtime.lock may remain, so no staging
        // directory or partial file is left in the game directory.
        try (var left = Files.list(game)) {
            assertEquals(List.of("downloads", "runtime", "runtime.lock"),
                    left.map(path -> path.getFileName().toString()).sorted().toList());
        }

        // Forge's Scala libraries must each have exactly one pin.
        Path forge = TestJars.jar(game.resolve("forge.jar"), Map.of("version.json", TestJars.text(
                "{\"libraries\":[{\"name\":\"org.scala-lang:scala-library:2.11.1\"}]}")));
        // The Forge JAR's version.json lists scala-library, but the dependencies array is empty,
        // so no pin matches and the library is refused.
        IOException unpinned = assertThrows(IOException.class, () -> RuntimeInstaller.languageLibraries(forge,
                com.google.gson.JsonParser.parseString("{\"dependencies\":[]}").getAsJsonObject()));
        assertEquals("Unpinned Forge library: org.scala-lang:scala-library:2.11.1", unpinned.getMessage());

        // The mod JAR carries the preparation tool that patch() runs.
        try (InputStream in = RuntimeInstaller.class.getResourceAsStream("/mfcl/mfcl-runtime-preparation.jar");
             JarInputStream jar = new JarInputStream(in)) {
            List<String> names = new ArrayList<>();
            // getNextJarEntry returns null at the end, which ends the loop.
            for (JarEntry entry; (entry = jar.getNextJarEntry()) != null; ) names.add(entry.getName());
            assertTrue(names.contains("github/com/gengyoubo/mfcl/tools/PrepareLegacyRuntime.class"), names::toString);
        }
    }

    @Test
    void commandLineUsesTheGivenDirectories() throws IOException {
        assertThrows(IllegalArgumentException.class, () -> RuntimeInstaller.main(new String[0]));
        // An option the parser does not know is refused in the same way as a missing game
        // directory.
        assertThrows(IllegalArgumentException.class,
                () -> RuntimeInstaller.main(new String[] {game.toString(), "--fast"}));
        Path runtime = TestJars.runtime(game.resolve("elsewhere/runtime"));
        String manifest = LegacyDiscovery.sha256(runtime.resolve("runtime-manifest.json"));
        RuntimeInstaller.main(new String[] {game.toString(), "--runtime", runtime.toString(),
                "--downloads", game.resolve("cache").toString()});
        // An unchanged manifest hash shows main() accepted the existing valid runtime without
        // rewriting it.
        assertEquals(manifest, LegacyDiscovery.sha256(runtime.resolve("runtime-manifest.json")));
        assertTrue(Files.isDirectory(game.resolve("mods/1.7.10")));
        assertTrue(Files.isDirectory(game.resolve("cache")));
        // The default runtime path stays absent because --runtime redirected all work to the given
        // directory.
        assertTrue(Files.notExists(game.resolve("mfcl/runtime/1.7.10")));
    }
}
