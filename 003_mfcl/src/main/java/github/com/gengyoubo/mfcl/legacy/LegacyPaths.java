package github.com.gengyoubo.mfcl.legacy;

import java.nio.file.Path;

/**
 * Concrete game paths used by legacy discovery and integration.
 *
 * @param gameDirectory game directory
 */
public record LegacyPaths(Path gameDirectory) {
    /**
     * Creates normalised paths for one game instance.
     */
    public LegacyPaths {
        // Normalising here makes every derived path absolute. For example, "game/../inst" resolves
        // to "<cwd>/inst".
        gameDirectory = gameDirectory.toAbsolutePath().normalize();
    }

    /** @return canonical old-mod directory. */
    public Path modDirectory() {
        // This is the canonical location for old mods, mods/1.7.10.
        return rootModDirectory().resolve("1.7.10");
    }

    /** @return the directory holding loose legacy mods */
    public Path rootModDirectory() {
        return gameDirectory.resolve("mods");
    }

    /** @return diagnostics destination below the game directory */
    public Path reportFile() {
        // Only the path is resolved; this code does not create the directories.
        return gameDirectory.resolve("logs").resolve("mfcl")
                .resolve("legacy-1.7.10.json");
    }
}
