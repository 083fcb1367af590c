package github.com.gengyoubo.mfcl.bridge;

public final class LegacyTexturePaths {
    private LegacyTexturePaths() {
    }

    /** Map a legacy `domain:path.png` resource to its packed `assets/domain/path` location. */
    public static String legacyResource(String original) {
        // Null or blank input is rejected rather than producing "assets/minecraft/".
        if (original == null || original.isBlank()) throw new IllegalArgumentException("Empty original texture resource");
        int colon = original.indexOf(':');
        // No colon means the "minecraft" domain. The path is not lowercased, e.g.
        // "mymod:textures/A.png" gives "assets/mymod/textures/A.png".
        String domain = colon < 0 ? "minecraft" : original.substring(0, colon);
        String path = colon < 0 ? original : original.substring(colon + 1);
        return "assets/" + domain + "/" + path;
    }

    /** Map renamed vanilla textures to their modern path; other resources are returned unchanged. */
    public static String modernResource(String original) {
        // Exact match only: the unqualified "textures/entity/arrow.png" is returned unchanged.
        return switch (original) {
            case "minecraft:textures/entity/arrow.png" -> "minecraft:textures/entity/projectiles/arrow.png";
            default -> original;
        };
    }
}
