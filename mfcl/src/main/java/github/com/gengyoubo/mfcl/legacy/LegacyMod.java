/*
 * Immutable description of one legacy mod: the canonical constructor copies the required-mod list
 * and turns a null logo file into an empty string, and a shorter constructor leaves the logo out.
 */
package github.com.gengyoubo.mfcl.legacy;

import java.util.List;

public record LegacyMod(
        String id,
        String name,
        String version,
        String minecraftVersion,
        String entryClass,
        String metadataResource,
        List<String> requiredMods,
        String logoFile
) {
    public LegacyMod {
        // List.copyOf rejects a null list or null elements.
        requiredMods = List.copyOf(requiredMods);
        logoFile = logoFile == null ? "" : logoFile;
    }

    public LegacyMod(
            String id,
            String name,
            String version,
            String minecraftVersion,
            String entryClass,
            String metadataResource,
            List<String> requiredMods
    ) {
        this(id, name, version, minecraftVersion, entryClass, metadataResource, requiredMods, "");
    }
}
