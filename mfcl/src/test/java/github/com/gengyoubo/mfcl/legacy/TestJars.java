/*
 * Builds fixtures on disk and in memory. modClass() uses ASM to write class bytes carrying a Forge
 * 1.7.10 @Mod annotation, and mod() passes those bytes to jar(), which packs a name-to-bytes map
 * into a JAR. runtime() writes a runtime directory whose manifest names the Forge version from
 * LegacyRuntimeCheck and records the SHA-256 of each file it lists, so the files must be written
 * before they are hashed.
 */
package github.com.gengyoubo.mfcl.legacy;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/** Builds small JARs for the tests. */
public final class TestJars {
    private TestJars() {}

    /** A class carrying a 1.7.10 {@code @Mod} annotation with the given string values. */
    public static byte[] modClass(String internalName, Map<String, String> values) {
        // Flag 0 asks ASM to compute no frames or stack sizes; none are needed because the class
        // has no methods.
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V1_6, Opcodes.ACC_PUBLIC, internalName, null, "java/lang/Object", null);
        // Passing true stores the annotation as runtime-visible.
        AnnotationVisitor mod = writer.visitAnnotation("Lcpw/mods/fml/common/Mod;", true);
        // Each map entry becomes one string-valued annotation element, in the map's iteration
        // order.
        values.forEach(mod::visit);
        mod.visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }

    /** A JAR with one {@code @Mod} class for the given ID, version, Minecraft versions and dependencies. */
    public static Path mod(Path jar, String id, String version, String minecraft, String dependencies)
            throws IOException {
        // LinkedHashMap keeps the elements in the order put; an empty dependencies string is still
        // written as an element.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("modid", id);
        values.put("version", version);
        values.put("acceptedMinecraftVersions", minecraft);
        values.put("dependencies", dependencies);
        // The class goes at test/<id>/Main, so id "alpha" gives the entry test/alpha/Main.class.
        return jar(jar, Map.of("test/" + id + "/Main.class", modClass("test/" + id + "/Main", values)));
    }

    public static Path jar(Path jar, Map<String, byte[]> entries) throws IOException {
        // Creates missing parents so nested targets such as mods/1.7.10/alpha.jar can be written.
        Files.createDirectories(jar.getParent());
        // newOutputStream replaces any existing file, and closing the JarOutputStream writes the
        // archive's central directory before the path is returned.
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream zip = new JarOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new JarEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return jar;
    }

    public static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** A runtime directory that passes the runtime check: an SRG JAR, a language pack and a manifest of their hashes. */
    public static Path runtime(Path directory) throws IOException {
        Files.createDirectories(directory);
        // The hashes below are read from these files after they are written, so changing their
        // content later would break the manifest match.
        Files.write(directory.resolve(LegacyRuntimeCheck.SRG_JAR), text("runtime"));
        Files.write(directory.resolve("minecraft-1.7.10-languages.zip"), text("languages"));
        Files.writeString(directory.resolve("runtime-manifest.json"), "{\"minecraft\":\"1.7.10\",\"forge\":\""
                + LegacyRuntimeCheck.FORGE + "\",\"inputs\":[{\"file\":\"" + LegacyRuntimeCheck.SRG_JAR
                + "\",\"sha256\":\"" + LegacyDiscovery.sha256(directory.resolve(LegacyRuntimeCheck.SRG_JAR))
                + "\"}],\"resources\":[{\"file\":\"minecraft-1.7.10-languages.zip\",\"sha256\":\""
                + LegacyDiscovery.sha256(directory.resolve("minecraft-1.7.10-languages.zip")) + "\"}]}");
        return directory;
    }
}
