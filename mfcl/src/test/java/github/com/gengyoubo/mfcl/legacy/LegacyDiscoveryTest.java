/*
 * Runs LegacyDiscovery over a temporary game folder: JARs in mods/1.7.10, root mods JARs that say
 * they target 1.7.10, and the two Maven folders described by legacy-dependencies.json. Broken
 * archives, skipped root JARs and bad Maven artifacts become diagnostics instead of mods.
 * Single-JAR inspect rejects archives with no mod ID, modern metadata or an absent coremod class,
 * keeps only required entries of the dependencies string, and takes a display name from
 * mcmod.info. maven() writes artifacts under their SHA-256 names.
 */
package github.com.gengyoubo.mfcl.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyDiscoveryTest {
    /**
     * JUnit gives each test method a fresh folder.
     */
    @TempDir Path game;

    @Test
    void scansTheLegacyFolderMarkedRootJarsAndTheMavenFolders() throws IOException {
        Path alpha = TestJars.mod(game.resolve("mods/1.7.10/alpha.jar"), "alpha", "1.0", "[1.7.10]", "");
        // Not a zip: an INVALID_ARCHIVE error whose message starts with the file name.
        Files.writeString(game.resolve("mods/1.7.10/broken.jar"), "not a jar");
        // Root JARs count only when they say 1.7.10: here through mcmod.info.
        TestJars.jar(game.resolve("mods/beta.jar"), Map.of(
                "test/beta/Main.class", TestJars.modClass("test/beta/Main", Map.of("modid", "beta")),
                "mcmod.info", TestJars.text("[{\"modid\":\"beta\",\"version\":\"2.5\",\"mcversion\":\"1.7.10\"}]")));
        // Targets 1.6.4, so gamma is absent from the result; with the modern JAR below, one
        // LEGACY_ROOT_SKIPPED notice is expected.
        TestJars.jar(game.resolve("mods/gamma.jar"), Map.of(
                "test/gamma/Main.class", TestJars.modClass("test/gamma/Main", Map.of("modid", "gamma")),
                "mcmod.info", TestJars.text("[{\"modid\":\"gamma\",\"mcversion\":\"1.6.4\"}]")));
        TestJars.jar(game.resolve("mods/modern-1.7.10.jar"), Map.of(
                "META-INF/mods.toml", TestJars.text("modLoader=\"javafml\"")));
        // Lies outside mods, so it can only be found through the Maven folders.
        Path epsilon = TestJars.mod(game.resolve("epsilon.jar"), "epsilon", "2.0", "1.7.10", "");
        // The index lists alpha again, yet the result lists alpha once.
        maven(game.resolve("mfcl/legacy-dependencies/1.7.10"), epsilon, alpha);
        Path gradle = game.resolve("mfcl/legacy-maven/1.7.10");
        maven(gradle, epsilon);
        // The content no longer matches the name's hash, giving INVALID_LEGACY_MAVEN; epsilon
        // still comes from the first folder.
        Files.writeString(gradle.resolve(LegacyDiscovery.sha256(epsilon) + ".jar"), "changed");

        LegacyDiscovery.Result result = new LegacyDiscovery().scan(new LegacyPaths(game));

        // Archive order is alpha, beta, epsilon; beta's version 2.5 comes from mcmod.info because
        // its annotation gives none.
        assertEquals(List.of("alpha", "beta", "epsilon"), result.archives().stream()
                .flatMap(archive -> archive.mods().stream()).map(LegacyMod::id).toList());
        assertEquals("2.5", result.archives().get(1).mods().get(0).version());
        assertEquals(List.of("INVALID_ARCHIVE", "LEGACY_ROOT_SKIPPED", "INVALID_LEGACY_MAVEN"),
                result.diagnostics().stream().map(LegacyDiagnostic::code).toList());
        assertEquals(List.of(true, false, true),
                result.diagnostics().stream().map(LegacyDiagnostic::error).toList());
        assertTrue(result.diagnostics().get(0).message().startsWith("broken.jar: "));
        assertTrue(result.diagnostics().get(2).message().contains("missing or corrupt Maven artifact"));
    }

    @Test
    void rejectsArchivesThatCannotBeLoadedAsDeclared() throws IOException {
        LegacyDiscovery discovery = new LegacyDiscovery();
        // The annotation names the mod but gives no modid.
        Path noId = TestJars.jar(game.resolve("a.jar"), Map.of("A.class", TestJars.modClass("A", Map.of("name", "A"))));
        Path modern = TestJars.jar(game.resolve("b.jar"), Map.of("fabric.mod.json", TestJars.text("{}")));
        // The manifest names a coremod class the JAR does not contain.
        Path plugin = TestJars.jar(game.resolve("c.jar"), Map.of(
                "META-INF/MANIFEST.MF", TestJars.text("Manifest-Version: 1.0\r\nFMLCorePlugin: test.Missing\r\n\r\n")));
        for (Path jar : List.of(noId, modern, plugin)) {
            Exception failure = org.junit.jupiter.api.Assertions.assertThrows(Exception.class,
                    () -> discovery.inspect(jar));
            assertTrue(failure instanceof IOException || failure instanceof IllegalArgumentException, failure::toString);
        }
        // Of the three entries only the required-* ones are kept, prefix stripped: Forge@[10.13,)
        // and zeta; after:Foo is dropped.
        Path requires = TestJars.jar(game.resolve("d.jar"), Map.of(
                "D.class", TestJars.modClass("D", Map.of("modid", "delta",
                        "dependencies", "required-after:Forge@[10.13,);after:Foo;required-before:zeta")),
                "dependencies.info", TestJars.text("[{\"class\":\"codechicken.core.Plugin\"}]")));
        LegacyArchive archive = discovery.inspect(requires);
        assertEquals(List.of("Forge@[10.13,)", "zeta"), archive.requirements());
        assertEquals(List.of("codechicken.core.Plugin"), archive.requiredClasses());
    }

    @Test
    void metadataNamesTheModWhenTheAnnotationGivesNone() throws IOException {
        // The annotation gives only a modid; mcmod.info supplies the display name.
        Path named = TestJars.jar(game.resolve("e.jar"), Map.of(
                "E.class", TestJars.modClass("E", Map.of("modid", "echo")),
                "mcmod.info", TestJars.text("[{\"modid\":\"echo\",\"name\":\"Echo Tools\"}]")));
        assertEquals("Echo Tools", new LegacyDiscovery().inspect(named).mods().get(0).name());
    }

    /** Writes a format 1 legacy-dependencies.json and the artifacts it lists under their hashes. */
    static void maven(Path directory, Path... jars) throws IOException {
        Files.createDirectories(directory);
        StringBuilder artifacts = new StringBuilder();
        for (Path jar : jars) {
            String hash = LegacyDiscovery.sha256(jar);
            Files.copy(jar, directory.resolve(hash + ".jar"));
            // A comma goes before every entry but the first.
            artifacts.append(artifacts.isEmpty() ? "" : ",")
                    .append("{\"file\":\"").append(hash).append(".jar\",\"sha256\":\"").append(hash).append("\"}");
        }
        Files.writeString(directory.resolve("legacy-dependencies.json"),
                "{\"format\":1,\"artifacts\":[" + artifacts + "]}");
    }
}
