/*
 * Derives the legacy mod, dependency and report locations under one game directory, which the
 * constructor makes absolute and normalized so every derived path is absolute too.
 */
package github.com.gengyoubo.mfcl.legacy;

import java.nio.file.Path;

public record LegacyPaths(Path gameDirectory) {
    public LegacyPaths {
        gameDirectory = gameDirectory.toAbsolutePath().normalize();
    }

    public Path modDirectory() {
        // Versioned subfolder of the root mods folder.
        return rootModDirectory().resolve("1.7.10");
    }

    public Path rootModDirectory() {
        return gameDirectory.resolve("mods");
    }

    public Path mavenDirectory() {
        return gameDirectory.resolve("mfcl/legacy-dependencies/1.7.10");
    }

    public Path gradleMavenDirectory() {
        return gameDirectory.resolve("mfcl/legacy-maven/1.7.10");
    }

    public Path reportFile() {
        return gameDirectory.resolve("logs").resolve("mfcl").resolve("legacy-1.7.10.json");
    }
}
