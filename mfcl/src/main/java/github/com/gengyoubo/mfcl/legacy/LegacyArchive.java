package github.com.gengyoubo.mfcl.legacy;

import java.util.List;
import java.util.Set;

/**
 * One inspected 1.7.10 archive.
 *
 * @param file absolute path of the JAR
 * @param sha256 hash of the JAR as it was read
 * @param mods mods declared by @Mod annotations, .info files or a core mod container
 * @param corePlugin FMLCorePlugin class, or ""
 * @param corePluginContainer mod container class named by the core plugin, or ""
 * @param accessTransformers META-INF resources named by FMLAT
 * @param classes every class the archive defines
 * @param requirements required mods, as "id" or "id@version"
 * @param requiredClasses classes that dependencies.info expects some archive to provide
 */
public record LegacyArchive(String file, String sha256, List<LegacyMod> mods, String corePlugin,
                            String corePluginContainer, List<String> accessTransformers, Set<String> classes,
                            List<String> requirements, List<String> requiredClasses) {
    public LegacyArchive {
        mods = List.copyOf(mods);
        accessTransformers = List.copyOf(accessTransformers);
        classes = Set.copyOf(classes);
        requirements = List.copyOf(requirements);
        requiredClasses = List.copyOf(requiredClasses);
    }
}
