/*
 * Finds Forge 1.7.10 mod JARs in a mod directory, an optional version-root directory and two
 * Maven-style directories, and turns each into a LegacyArchive plus LegacyDiagnostic entries. scan
 * lists JARs by file name and inspects each one. It then appends root archives and Maven archives,
 * and Maven archives are deduplicated by SHA-256. inspect opens the JAR once and walks every
 * entry: ASM visitors collect @Mod annotations, constant getModContainerClass results and
 * getRequirements strings, and Gson reads .info metadata and dependencies.info. Metadata and
 * annotation mods are then merged by ID. Each file is hashed before and after reading, so a change
 * during discovery fails that archive.
 */
package github.com.gengyoubo.mfcl.legacy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;

/** Discovers 1.7.10 Forge mod archives. */
public final class LegacyDiscovery {
    /**
     * 8L << 20 is 8 MiB, or 8,388,608 bytes; read rejects any entry above this, by declared size
     * and by bytes actually read.
     */
    private static final long MAX_ENTRY_BYTES = 8L << 20;
    /**
     * Matched with contains everywhere, so a file name like "mod-1.7.10-2.0.jar" or an
     * acceptedMinecraftVersions of "[1.7.10]" both count.
     */
    private static final String SOURCE_MINECRAFT = "1.7.10";

    /**
     * Creates modDirectory if absent. A bad archive becomes an INVALID_ARCHIVE diagnostic instead
     * of aborting the scan, but an IOException from listing either directory propagates. Result
     * order is mod directory by name, then root archives, then the Maven directory, then the
     * Gradle Maven directory.
     */
    public Result scan(LegacyPaths paths) throws IOException {
        Files.createDirectories(paths.modDirectory());
        List<LegacyArchive> archives = new ArrayList<>();
        List<LegacyDiagnostic> diagnostics = new ArrayList<>();
        List<Path> candidates;
        // Files.list holds a directory handle until the stream is closed. The suffix test is
        // case-insensitive, so "Mod.JAR" is included, and sorting by file name makes the order
        // repeatable.
        try (Stream<Path> files = Files.list(paths.modDirectory())) {
            candidates = files.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
        }
        for (Path candidate : candidates) {
            // RuntimeException is caught too because ASM and Gson throw unchecked exceptions on
            // malformed input, and inspect's annotation visitor throws IllegalArgumentException
            // for a missing modid.
            try {
                archives.add(inspect(candidate));
            } catch (IOException | RuntimeException failure) {
                diagnostics.add(LegacyDiagnostic
                        .error("INVALID_ARCHIVE", candidate.getFileName() + ": " + failure.getMessage()));
            }
        }
        // Root archives are appended without a hash check; only the Maven lists go through
        // addMavenArchives.
        Result root = rootArchives(paths);
        archives.addAll(root.archives());
        diagnostics.addAll(root.diagnostics());
        // mavenArchives throws on the first bad artifact, so one bad entry drops that whole
        // directory; the Gradle directory is still tried afterwards.
        try {
            addMavenArchives(archives, mavenArchives(paths.mavenDirectory()));
        } catch (IOException | RuntimeException failure) {
            diagnostics.add(LegacyDiagnostic.error("INVALID_LEGACY_MAVEN",
                    paths.mavenDirectory() + ": " + failure.getMessage()));
        }
        try {
            addMavenArchives(archives, mavenArchives(paths.gradleMavenDirectory()));
        } catch (IOException | RuntimeException failure) {
            diagnostics.add(LegacyDiagnostic.error("INVALID_LEGACY_MAVEN",
                    paths.gradleMavenDirectory() + ": " + failure.getMessage()));
        }
        return new Result(archives, diagnostics);
    }

    /**
     * Seeds the set with hashes already present, so a Maven artifact matching a mod-directory
     * archive or an earlier Maven artifact is skipped because LinkedHashSet.add returns false. It
     * appends to archives in place.
     */
    private static void addMavenArchives(List<LegacyArchive> archives, List<LegacyArchive> candidates) {
        Set<String> hashes = new LinkedHashSet<>();
        for (LegacyArchive archive : archives) hashes.add(archive.sha256());
        for (LegacyArchive archive : candidates) {
            if (hashes.add(archive.sha256())) archives.add(archive);
        }
    }

    /**
     * Reads the archives listed in the directory's legacy-dependencies.json manifest,
     * verifying each one against its recorded SHA-256.
     */
    private List<LegacyArchive> mavenArchives(Path directory) throws IOException {
        // A directory without this manifest contributes nothing and is not an error.
        Path manifest = directory.resolve("legacy-dependencies.json");
        if (!Files.exists(manifest)) return List.of();
        // getAsJsonObject throws IllegalStateException for a non-object top level; scan reports it
        // as INVALID_LEGACY_MAVEN.
        var root = JsonParser.parseString(Files.readString(manifest, StandardCharsets.UTF_8)).getAsJsonObject();
        if (!root.has("format") || root.get("format").getAsInt() != 1
                || !root.has("artifacts") || !root.get("artifacts").isJsonArray()) {
            throw new IOException("unsupported or invalid legacy-dependencies.json");
        }
        List<LegacyArchive> result = new ArrayList<>();
        Set<String> names = new LinkedHashSet<>();
        for (JsonElement element : root.getAsJsonArray("artifacts")) {
            JsonObject entry = element.getAsJsonObject();
            String hash = string(entry, "sha256");
            String name = string(entry, "file");
            // The hash must be 64 lowercase hex characters and the file name exactly hash +
            // ".jar", so the name can hold no path separator before resolve. A name listed twice
            // is rejected.
            if (!hash.matches("[0-9a-f]{64}") || !name.equals(hash + ".jar") || !names.add(name)) {
                throw new IOException("invalid or duplicate Maven artifact: " + name);
            }
            Path jar = directory.resolve(name);
            if (!Files.isRegularFile(jar) || !sha256(jar).equals(hash)) {
                throw new IOException("missing or corrupt Maven artifact: " + name);
            }
            LegacyArchive archive = inspect(jar);
            if (!archive.sha256().equals(hash)) {
                throw new IOException("Maven artifact changed during discovery: " + name);
            }
            result.add(archive);
        }
        return result;
    }

    /** Finds mods placed in the version root only when 1.7.10 is explicit. */
    public Result rootArchives(LegacyPaths paths) throws IOException {
        List<LegacyArchive> archives = new ArrayList<>();
        List<LegacyDiagnostic> diagnostics = new ArrayList<>();
        if (!Files.isDirectory(paths.rootModDirectory())) return new Result(List.copyOf(archives), List.of());
        List<Path> candidates;
        try (Stream<Path> files = Files.list(paths.rootModDirectory())) {
            candidates = files.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .filter(LegacyDiscovery::mayBeLegacy)
                    .sorted(Comparator.comparing(path -> path.getFileName().toString())).toList();
        }
        for (Path candidate : candidates) {
            LegacyArchive archive;
            try {
                archive = inspect(candidate);
            } catch (IOException | RuntimeException notLegacy) {
                continue;
            }
            // Drops archives with neither a mod nor a core plugin, such as plain libraries.
            if (archive.mods().isEmpty() && archive.corePlugin().isEmpty()) continue;
            String name = candidate.getFileName().toString();
            // Kept if any one holds: the file name contains 1.7.10, any mod's minecraftVersion
            // contains it, or a top-level .info file mentions it. Otherwise a notice is added and
            // the JAR is skipped.
            if (!name.contains(SOURCE_MINECRAFT)
                    && archive.mods().stream().noneMatch(mod -> mod.minecraftVersion().contains(SOURCE_MINECRAFT))
                    && !metadataMentionsSource(candidate)) {
                diagnostics.add(LegacyDiagnostic.notice("LEGACY_ROOT_SKIPPED", "mods/" + name
                        + " looks like an old FML mod but does not identify as Minecraft 1.7.10; put it in mods/1.7.10/ if it is one"));
                continue;
            }
            archives.add(archive);
        }
        return new Result(List.copyOf(archives), diagnostics);
    }

    /**
     * Reports whether the text 1.7.10 appears in any top-level .info entry other than
     * dependencies.info. Reading goes through read, so an oversized entry or an unreadable archive
     * yields false.
     */
    private static boolean metadataMentionsSource(Path jar) {
        // The false argument turns off JAR signature verification; only the entry contents are
        // needed.
        try (JarFile archive = new JarFile(jar.toFile(), false)) {
            var entries = archive.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (entry.isDirectory() || name.contains("/") || !name.endsWith(".info")
                        || name.equals("dependencies.info")) continue;
                if (new String(read(archive, entry), StandardCharsets.UTF_8).contains(SOURCE_MINECRAFT)) return true;
            }
        } catch (IOException | RuntimeException unreadable) {
            return false;
        }
        return false;
    }

    /**
     * Exclusions are checked first: modern descriptors, an FMLModType manifest attribute, or
     * modlauncher or Forge service files return false. Then any of an FMLCorePlugin attribute,
     * 1.7.10 in the file name, or a top-level .info entry other than dependencies.info returns
     * true.
     */
    private static boolean mayBeLegacy(Path jar) {
        try (JarFile archive = new JarFile(jar.toFile(), false)) {
            if (archive.getEntry("META-INF/mods.toml") != null
                    || archive.getEntry("META-INF/neoforge.mods.toml") != null
                    || archive.getEntry("fabric.mod.json") != null
                    || archive.getEntry("quilt.mod.json") != null) return false;
            Manifest manifest = archive.getManifest();
            Attributes attributes = manifest == null ? null : manifest.getMainAttributes();
            if (attributes != null && attributes.getValue("FMLModType") != null) return false;
            if (archive.stream().anyMatch(entry -> entry.getName().startsWith("META-INF/services/cpw.mods.modlauncher")
                    || entry.getName().startsWith("META-INF/services/net.minecraftforge."))) return false;
            if (attributes != null && attributes.getValue("FMLCorePlugin") != null) return true;
            if (jar.getFileName().toString().contains(SOURCE_MINECRAFT)) return true;
            return archive.stream().anyMatch(entry -> !entry.isDirectory() && !entry.getName().contains("/")
                    && entry.getName().endsWith(".info") && !entry.getName().equals("dependencies.info"));
        } catch (IOException | RuntimeException unreadable) {
            return false;
        }
    }

    /** Reads annotations and info files, rejecting duplicate IDs. */
    public LegacyArchive inspect(Path path) throws IOException {
        // These collections are filled by the entry loop and the ASM visitors below; LinkedHashSet
        // and LinkedHashMap keep JAR entry order in the result.
        List<LegacyMod> annotatedMods = new ArrayList<>();
        List<LegacyMod> metadataMods = new ArrayList<>();
        Set<String> classes = new LinkedHashSet<>();
        Set<String> requirements = new LinkedHashSet<>();
        Set<String> requiredClasses = new LinkedHashSet<>();
        Set<String> resources = new LinkedHashSet<>();
        Map<String, String> constantContainers = new LinkedHashMap<>();
        List<String> ats = new ArrayList<>();
        // Hash taken before the JAR is opened and compared with a second hash after it is closed.
        String beforeHash = sha256(path);

        String corePlugin;
        try (JarFile jar = new JarFile(path.toFile(), false)) {
            Manifest manifest = jar.getManifest();
            // With no manifest an empty Attributes makes getValue return null, which value turns
            // into "".
            Attributes attributes = manifest == null ? new Attributes() : manifest.getMainAttributes();
            corePlugin = value(attributes.getValue("FMLCorePlugin"));
            String atList = value(attributes.getValue("FMLAT"));
            var entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                String name = entry.getName();
                // Every non-directory entry name is recorded; a repeated name throws. The set is
                // later used to check the FMLAT resources.
                if (!resources.add(name)) throw new IOException("duplicate JAR entry " + name);
                if (name.equals("META-INF/mods.toml") || name.equals("fabric.mod.json")
                        || name.equals("META-INF/neoforge.mods.toml")) {
                    throw new IOException("contains a modern loader descriptor; expected a Forge 1.7.10 archive");
                }
                if (name.endsWith(".class")) {
                    // The class name comes from the bytecode, not the entry path, with slashes
                    // turned to dots, e.g. "com/x/Foo" becomes "com.x.Foo".
                    ClassReader reader = new ClassReader(read(jar, entry));
                    String className = reader.getClassName().replace('/', '.');
                    if (!classes.add(className)) throw new IOException("duplicate class " + className);
                    reader.accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            // Only cpw.mods.fml.common.Mod is read; returning null makes ASM skip
                            // every other annotation.
                            if (!descriptor.equals("Lcpw/mods/fml/common/Mod;")) return null;
                            Map<String, String> values = new LinkedHashMap<>();
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override public void visit(String key, Object value) {
                                    // Only String-valued members are kept; arrays and enum values
                                    // are ignored.
                                    if (value instanceof String string) values.put(key, string);
                                }

                                // Runs once all members are visited. A blank modid throws
                                // IllegalArgumentException, which escapes accept and fails the
                                // whole archive.
                                @Override public void visitEnd() {
                                    String id = values.getOrDefault("modid", "");
                                    if (id.isBlank()) throw new IllegalArgumentException("missing legacy @Mod.modid in " + className);
                                    List<String> required = requiredAnnotationMods(values.getOrDefault("dependencies", ""));
                                    requirements.addAll(required);
                                    // Name defaults to the ID, the entry class is the annotated
                                    // class, and the metadata resource is the marker "@Mod".
                                    annotatedMods.add(new LegacyMod(id, values.getOrDefault("name", id),
                                            values.getOrDefault("version", ""), values.getOrDefault("acceptedMinecraftVersions", ""),
                                            className, "@Mod", required));
                                }
                            };
                        }

                        @Override
                        public MethodVisitor visitMethod(int access, String method,
                                String descriptor, String signature, String[] exceptions) {
                            // Only these two method names are traced; for the rest null is
                            // returned and ASM skips their code.
                            if (!method.equals("getModContainerClass") && !method.equals("getRequirements")) return null;
                            return new MethodVisitor(Opcodes.ASM9) {
                                // candidate is the last string result; simple stays true only
                                // while the body uses string or class constants, Class.getName
                                // calls and ARETURN; classLiteral holds a class constant waiting
                                // for getName.
                                String candidate;
                                boolean simple = true;
                                int constantCount;
                                String classLiteral;

                                // In getRequirements, strings containing "@" that match
                                // MOD_REFERENCE, e.g. "Forge@[10.13,)", are added to requirements
                                // whether or not the method is simple.
                                @Override public void visitLdcInsn(Object constant) {
                                    if (constant instanceof String string) {
                                        candidate = string;
                                        constantCount++;
                                        if (method.equals("getRequirements") && string.contains("@")
                                                && MOD_REFERENCE.matcher(string).matches()) {
                                            requirements.add(string);
                                        }
                                    } else if (constant instanceof Type type
                                            && type.getSort() == Type.OBJECT && classLiteral == null
                                            && constantCount == 0) {
                                        classLiteral = type.getClassName();
                                    } else simple = false;
                                }

                                @Override public void visitVarInsn(int opcode, int variable) { simple = false; }

                                // Recognizes Foo.class.getName(): the pending class literal
                                // becomes the candidate and counts as one constant.
                                @Override public void visitMethodInsn(int opcode, String owner, String methodName,
                                        String methodDesc, boolean itf) {
                                    if (classLiteral != null && opcode == Opcodes.INVOKEVIRTUAL
                                            && owner.equals("java/lang/Class") && methodName.equals("getName")
                                            && methodDesc.equals("()Ljava/lang/String;")) {
                                        candidate = classLiteral;
                                        classLiteral = null;
                                        constantCount++;
                                    } else {
                                        simple = false;
                                    }
                                }

                                @Override public void visitFieldInsn(int opcode, String owner, String fieldName,
                                        String fieldDesc) { simple = false; }

                                @Override public void visitJumpInsn(int opcode, Label label) { simple = false; }

                                // Any zero-operand instruction other than ARETURN, such as
                                // ACONST_NULL or DUP, marks the body as not simple.
                                @Override public void visitInsn(int opcode) {
                                    if (opcode != Opcodes.ARETURN) simple = false;
                                }

                                // Records a container only for a String-returning method whose
                                // body was one constant and a return, e.g. return "x.Container" or
                                // return Container.class.getName(). The key is the declaring
                                // class.
                                @Override public void visitEnd() {
                                    if (method.equals("getModContainerClass") && descriptor.equals("()Ljava/lang/String;")
                                            && simple && classLiteral == null && constantCount == 1 && candidate != null) {
                                        constantContainers.put(className, candidate);
                                    }
                                }
                            };
                        }
                    }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                } else if (!name.contains("/") && name.endsWith(".info") && !name.equals("dependencies.info")) {
                    readMetadata(new String(read(jar, entry), StandardCharsets.UTF_8), name, metadataMods);
                } else if (name.equals("dependencies.info")) {
                    // dependencies.info only contributes class names to requiredClasses.
                    readLibraryRequirements(parse(new String(read(jar, entry), StandardCharsets.UTF_8)), requiredClasses);
                }
            }
            // A declared core plugin must be one of the classes collected from this archive.
            if (!corePlugin.isEmpty() && !classes.contains(corePlugin)) {
                throw new IOException("FMLCorePlugin class is missing: " + corePlugin);
            }
            // FMLAT is whitespace-separated, e.g. "a_at.cfg b_at.cfg" gives META-INF/a_at.cfg and
            // META-INF/b_at.cfg, and each must be an entry in this JAR.
            for (String at : atList.isBlank() ? List.<String>of() : List.of(atList.trim().split("\\s+"))) {
                String resource = "META-INF/" + at;
                // FMLAT entries name resources under META-INF; traversal and absolute paths are rejected.
                if (at.contains("..") || at.startsWith("/") || !resources.contains(resource)) {
                    throw new IOException("missing or invalid FMLAT resource " + resource);
                }
                ats.add(resource);
            }
            // When the core plugin's getModContainerClass returned a constant, that container
            // class is read. Its ModMetadata becomes a metadata mod unless an .info file already
            // gave the same ID. A missing container entry is ignored.
            String container = constantContainers.get(corePlugin);
            if (container != null) {
                JarEntry entry = jar.getJarEntry(container.replace('.', '/') + ".class");
                if (entry != null) {
                    LegacyMod coreMod = readContainerMetadata(read(jar, entry), container);
                    if (coreMod != null && metadataMods.stream().noneMatch(existing -> existing.id().equals(coreMod.id()))) {
                        metadataMods.add(coreMod);
                    }
                }
            }
        }

        // Second hash after the JAR is closed; any difference fails the archive.
        if (!beforeHash.equals(sha256(path))) throw new IOException("archive changed during discovery");
        Map<String, LegacyMod> mods = new LinkedHashMap<>();
        // A repeated ID among .info files and the container throws. Metadata dependencies join the
        // archive's requirements.
        for (LegacyMod mod : metadataMods) {
            if (mods.putIfAbsent(mod.id(), mod) != null) throw new IOException("duplicate metadata mod ID " + mod.id());
            requirements.addAll(mod.requiredMods());
        }
        for (LegacyMod mod : annotatedMods) {
            // Metadata entries have an empty entryClass, so a non-empty one means an earlier @Mod
            // already took this ID, and the second annotation throws.
            LegacyMod metadata = mods.get(mod.id());
            if (metadata != null && !metadata.entryClass().isEmpty()) {
                throw new IOException("duplicate @Mod ID " + mod.id());
            }
            // Non-blank annotation values win, but an annotation name that is only the ID gives way
            // to a non-blank metadata name. The metadata resource and logo always come from the
            // metadata entry.
            mods.put(mod.id(), metadata == null ? mod : new LegacyMod(mod.id(),
                    mod.name().isBlank() || mod.name().equals(mod.id()) && !metadata.name().isBlank()
                            ? metadata.name() : mod.name(),
                    mod.version().isBlank() ? metadata.version() : mod.version(),
                    mod.minecraftVersion().isBlank() ? metadata.minecraftVersion() : mod.minecraftVersion(),
                    mod.entryClass(), metadata.metadataResource(), mod.requiredMods(), metadata.logoFile()));
        }
        // Path is stored absolute and normalized. The container is "" when the core plugin has no
        // constant container.
        return new LegacyArchive(path.toAbsolutePath().normalize().toString(), beforeHash, List.copyOf(mods.values()),
                corePlugin, constantContainers.getOrDefault(corePlugin, ""), ats, classes,
                List.copyOf(requirements), List.copyOf(requiredClasses));
    }

    /** Reads a statically constructed DummyModContainer corresponding to a core plugin. */
    private static LegacyMod readContainerMetadata(byte[] bytes, String container) {
        // Only direct subclasses of DummyModContainer qualify. Candidates are the no-arg
        // constructor and any method returning ModMetadata. A method counts only with no jumps or
        // switches, exactly one new ModMetadata and a non-blank modId. The first such method wins,
        // otherwise null is returned.
        ClassNode node = new ClassNode(Opcodes.ASM9);
        new ClassReader(bytes).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (!node.superName.equals("cpw/mods/fml/common/DummyModContainer")) return null;
        for (MethodNode method : node.methods) {
            boolean factory = method.desc.equals("()Lcpw/mods/fml/common/ModMetadata;");
            boolean constructor = method.name.equals("<init>") && method.desc.equals("()V");
            if (!factory && !constructor) continue;
            Map<String, String> fields = new LinkedHashMap<>();
            boolean straightLine = true;
            int allocations = 0;
            for (var insn : method.instructions) {
                if (insn instanceof JumpInsnNode
                        || insn instanceof TableSwitchInsnNode
                        || insn instanceof LookupSwitchInsnNode) {
                    straightLine = false;
                }
                if (insn instanceof TypeInsnNode type
                        && type.getOpcode() == Opcodes.NEW
                        && type.desc.equals("cpw/mods/fml/common/ModMetadata")) allocations++;
                // A String field is captured only when its PUTFIELD directly follows a string LDC,
                // e.g. LDC "mymod" then PUTFIELD modId; values computed any other way are missed.
                if (insn instanceof FieldInsnNode field
                        && field.getOpcode() == Opcodes.PUTFIELD
                        && field.owner.equals("cpw/mods/fml/common/ModMetadata")
                        && field.desc.equals("Ljava/lang/String;")
                        && insn.getPrevious() instanceof LdcInsnNode literal
                        && literal.cst instanceof String text) fields.put(field.name, text);
            }
            String id = fields.getOrDefault("modId", "");
            if (straightLine && allocations == 1 && !id.isBlank()) {
                // The entry class is "" and the resource is container + "#ModMetadata";
                // dependencies are always empty.
                return new LegacyMod(id, fields.getOrDefault("name", id), fields.getOrDefault("version", ""),
                        fields.getOrDefault("mcversion", ""), "", container + "#ModMetadata", List.of(),
                        fields.getOrDefault("logoFile", ""));
            }
        }
        return null;
    }

    /**
     * Splits on ';' and keeps text after the first colon of required-after: and required-before:
     * tokens, e.g. "required-after:Forge@[10.13,);after:NEI" yields ["Forge@[10.13,)"].
     */
    private static List<String> requiredAnnotationMods(String dependencies) {
        List<String> required = new ArrayList<>();
        for (String token : dependencies.split(";")) {
            String trimmed = token.trim();
            if (trimmed.startsWith("required-after:") || trimmed.startsWith("required-before:")) {
                required.add(trimmed.substring(trimmed.indexOf(':') + 1));
            }
        }
        return required;
    }

    /**
     * Lenient Gson mode accepts comments, single quotes and unquoted strings.
     */
    private static JsonElement parse(String text) {
        JsonReader reader = new JsonReader(new StringReader(text));
        reader.setLenient(true);
        return JsonParser.parseReader(reader);
    }

    /**
     * Takes either an object with a modList array or a bare array; anything else adds nothing.
     * Each element must be an object with a non-blank modid, and missing fields become "".
     */
    private static void readMetadata(String text, String resource, List<LegacyMod> mods) {
        JsonElement root = parse(text);
        JsonElement list = root.isJsonObject() ? root.getAsJsonObject().get("modList") : root;
        if (list == null || !list.isJsonArray()) return;
        for (JsonElement element : list.getAsJsonArray()) {
            if (!element.isJsonObject()) throw new IllegalArgumentException("invalid mod metadata in " + resource);
            JsonObject mod = element.getAsJsonObject();
            String id = string(mod, "modid");
            if (id.isBlank()) throw new IllegalArgumentException("missing modid in " + resource);
            List<String> dependencies = new ArrayList<>();
            JsonElement required = mod.get("dependencies");
            if (required != null && required.isJsonArray()) {
                // getAsString throws for object or array entries, failing the archive.
                for (JsonElement dep : required.getAsJsonArray()) dependencies.add(dep.getAsString());
            }
            mods.add(new LegacyMod(id, string(mod, "name"), string(mod, "version"),
                    string(mod, "mcversion"), "", resource, dependencies, string(mod, "logoFile")));
        }
    }

    /**
     * Walks arrays to any depth; each object adds its non-blank "class" value, and primitives are
     * ignored.
     */
    private static void readLibraryRequirements(JsonElement element, Set<String> classes) {
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) readLibraryRequirements(child, classes);
        } else if (element.isJsonObject()) {
            String name = string(element.getAsJsonObject(), "class");
            if (!name.isBlank()) classes.add(name);
        }
    }

    /**
     * A missing key or JSON null gives ""; getAsString throws for objects and arrays.
     */
    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    /**
     * The declared size may be -1 or wrong, so it is checked first and then at most limit + 1
     * bytes are read. Getting 8,388,609 bytes proves the entry is too large.
     */
    private static byte[] read(JarFile jar, JarEntry entry) throws IOException {
        if (entry.getSize() > MAX_ENTRY_BYTES) throw new IOException("entry is too large: " + entry.getName());
        try (InputStream stream = jar.getInputStream(entry)) {
            byte[] bytes = stream.readNBytes((int) MAX_ENTRY_BYTES + 1);
            if (bytes.length > MAX_ENTRY_BYTES) throw new IOException("entry is too large: " + entry.getName());
            return bytes;
        }
    }

    /**
     * Streams the file in 32 KiB chunks and returns lowercase hex, which the [0-9a-f]{64} check in
     * mavenArchives expects.
     */
    public static String sha256(Path path) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream stream = Files.newInputStream(path)) {
                byte[] buffer = new byte[32 * 1024];
                int length;
                while ((length = stream.read(buffer)) != -1) digest.update(buffer, 0, length);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Null becomes "" and other values are trimmed.
     */
    private static String value(String value) { return value == null ? "" : value.trim(); }

    /**
     * An ID of letters, digits, _, ., | or -, optionally followed by @ and a version with no
     * semicolon or whitespace, e.g. "Forge@[10.13.4,)".
     */
    private static final Pattern MOD_REFERENCE = Pattern.compile("[A-Za-z0-9_.|\\-]+(?:@[^;\\s]+)?");

    public record Result(List<LegacyArchive> archives, List<LegacyDiagnostic> diagnostics) {
        /**
         * Both lists are copied into unmodifiable lists; List.copyOf throws on null elements.
         */
        public Result { archives = List.copyOf(archives); diagnostics = List.copyOf(diagnostics); }
    }
}
