// Stand-in for Forge's IModInfo: one mod declared by a mod file.
package net.minecraftforge.forgespi.language;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraftforge.forgespi.locating.ForgeFeature;
import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    ArtifactVersion getVersion();

    // The rest of a declaration reads as empty unless a mod info gives it.

    default String getDescription() { return ""; }

    default IModFileInfo getOwningFile() { return null; }

    default List<? extends ModVersion> getDependencies() { return List.of(); }

    default List<? extends ForgeFeature.Bound> getForgeFeatures() { return List.of(); }

    default String getNamespace() { return getModId(); }

    default Map<String, Object> getModProperties() { return Map.of(); }

    default Optional<URL> getUpdateURL() { return Optional.empty(); }

    default Optional<URL> getModURL() { return Optional.empty(); }

    default Optional<String> getLogoFile() { return Optional.empty(); }

    default boolean getLogoBlur() { return true; }

    default IConfigurable getConfig() { return getOwningFile() == null ? null : getOwningFile().getConfig(); }

    /** A dependency of the mod on another mod id. */
    interface ModVersion {
        String getModId();
    }
}
