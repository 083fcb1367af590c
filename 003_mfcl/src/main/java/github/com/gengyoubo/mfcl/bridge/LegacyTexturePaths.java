package github.com.gengyoubo.mfcl.bridge;

/**
 * Converts between namespaced texture locations and legacy asset paths,
 * defaulting to the {@code minecraft} namespace when none is given.
 */
public final class LegacyTexturePaths {
    private LegacyTexturePaths() {
    }

    public static String legacyResource(String original) {
        if (original == null || original.isBlank()) {
            throw new IllegalArgumentException("Empty original texture resource");
        }
        // Splits at the first colon: "mfr:textures/a.png" gives "assets/mfr/textures/a.png",
        // "textures/b.png" gives "assets/minecraft/textures/b.png".
        int namespaceEnd = original.indexOf(':');
        String namespace = namespaceEnd < 0 ? "minecraft" : original.substring(0, namespaceEnd);
        String path = namespaceEnd < 0 ? original : original.substring(namespaceEnd + 1);
        return "assets/" + namespace + "/" + path;
    }

    public static String modernResource(String original) {
        // Only this exact qualified string is remapped; the unqualified form passes through.
        return switch (original) {
            case "minecraft:textures/entity/arrow.png" ->
                "minecraft:textures/entity/projectiles/arrow.png";
            default -> original;
        };
    }
}
