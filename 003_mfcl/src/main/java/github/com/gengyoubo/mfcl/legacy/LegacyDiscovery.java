/*
 * Builds a description of each old Forge 1.7.10 mod JAR by reading class bytes with ASM and JSON
 * metadata with Gson, without loading any of its classes. scan lists mods/1.7.10 and inspects each
 * JAR in filename order, turning each failure into an INVALID_ARCHIVE error, then appends the
 * result of rootArchives. rootArchives pre-filters loose JARs in mods/ with mayBeLegacy and keeps
 * those whose filename or mod Minecraft version mentions 1.7.10. inspect hashes the file before
 * and after reading and walks the entries to collect classes, @Mod annotations, constant container
 * classes, .info metadata and dependencies.info. It then merges metadata mods and annotated mods
 * by ID.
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
import java.util.Enumeration;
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
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * Reads old JARs without executing their classes.
 *
 * <p>The code uses ASM tree/visitor APIs, not a classloader. That makes class
 * literals and annotations safe to inspect while still collecting enough
 * information to fail closed before a legacy class can run.</p>
 */
public final class LegacyDiscovery {
    /** Entries are accepted up to 8&nbsp;MiB each. */
    private static final long MAX_ENTRY_BYTES = 8L * 1024L * 1024L;

    /**
     * Compared by substring, so a filename like "x-1.7.10-2.jar" or a version "[1.7.10]"
     * qualifies, while "1.7.1" alone does not.
     */
    private static final String SOURCE_MINECRAFT = "1.7.10";
    /**
     * Matches a whole getRequirements string: ID characters (letters, digits, _, ., |, -) with an
     * optional @ suffix that has no semicolon or whitespace. For example, "somemod@[1.0,)"
     * matches, but "a@1;b" does not.
     */
    private static final Pattern MOD_REFERENCE =
            Pattern.compile("[A-Za-z0-9_.|\\-]+(?:@[^;\\s]+)?");

    /**
     * Immutable and provided in a stable filesystem order.
     *
     * @param archives parsed archives
     * @param diagnostics discovery diagnostics
     */
    public record Result(List<LegacyArchive> archives, List<LegacyDiagnostic> diagnostics) {
        /**
         * Creates an immutable result.
         */
        public Result {
            // List.copyOf detaches the result from the caller's mutable lists and rejects null
            // elements.
            archives = List.copyOf(archives);
            diagnostics = List.copyOf(diagnostics);
        }
    }

    /**
     * Scans the canonical 1.7.10 directory and root-level legacy mod JARs.
     *
     * <p>Every JAR in {@code mods/1.7.10/} is inspected; archives that fail to parse
     * are reported as errors. The results of {@link #rootArchives(LegacyPaths)} are
     * appended afterwards.</p>
     *
     * @param paths launch paths
     * @return discovered archives and diagnostics
     * @throws IOException when the mods directory cannot be listed
     */
    public Result scan(LegacyPaths paths) throws IOException {
        // Creating the directory first means that listing it below does not fail on a fresh game
        // directory; mods/ is created along with it.
        Files.createDirectories(paths.modDirectory());
        List<LegacyArchive> archives = new ArrayList<>();
        List<LegacyDiagnostic> diagnostics = new ArrayList<>();
        List<Path> candidates;
        try (Stream<Path> files = Files.list(paths.modDirectory())) {
            // The extension test ignores case, so ".JAR" is accepted. Sorting by bare file name
            // gives an order that does not depend on how the filesystem lists entries.
            candidates = files.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT)
                            .endsWith(".jar"))
                    .sorted(Comparator.comparing((Path p) -> p.getFileName().toString()))
                    .toList();
        }
        for (Path candidate : candidates) {
            try {
                // A failure is isolated to one archive. An IOException from inspect (duplicate
                // entry, missing core plugin, oversized entry, changed file) or a RuntimeException
                // (blank @Mod id, bad JSON) becomes one diagnostic, and the loop goes on.
                archives.add(inspect(candidate));
            } catch (IOException | RuntimeException failure) {
                diagnostics.add(LegacyDiagnostic.error(
                        "INVALID_ARCHIVE",
                        candidate.getFileName() + ": " + failure.getMessage()));
            }
        }
        // Root-level archives come after all canonical ones in the combined lists; an IOException
        // while listing mods/ propagates out of scan.
        Result root = rootArchives(paths);
        archives.addAll(root.archives());
        diagnostics.addAll(root.diagnostics());
        return new Result(archives, diagnostics);
    }

    /**
     * Discovers legacy JARs placed directly in {@code mods/} instead of the
     * canonical {@code mods/1.7.10/} directory. Only archives that parse as legacy
     * metadata are considered; modern or unreadable JARs are skipped silently.
     * Legacy archives that do not identify as Minecraft 1.7.10 are skipped with a notice.
     *
     * @param paths launch paths
     * @return legacy root-level archives and notices
     * @throws IOException when the root directory cannot be listed
     */
    public Result rootArchives(LegacyPaths paths) throws IOException {
        List<LegacyArchive> archives = new ArrayList<>();
        List<LegacyDiagnostic> diagnostics = new ArrayList<>();
        // A missing mods/ directory yields an empty result instead of an exception, since this
        // method can be called without scan having created it.
        if (!Files.isDirectory(paths.rootModDirectory())) {
            return new Result(archives, diagnostics);
        }
        List<Path> candidates;
        try (Stream<Path> files = Files.list(paths.rootModDirectory())) {
            // mayBeLegacy runs before the full parse so that modern or unrelated JARs never reach
            // inspect.
            candidates = files.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT)
                            .endsWith(".jar"))
                    .filter(LegacyDiscovery::mayBeLegacy)
                    .sorted(Comparator.comparing((Path p) -> p.getFileName().toString()))
                    .toList();
        }
        for (Path candidate : candidates) {
            LegacyArchive archive;
            try {
                // Unlike scan, a parse failure here is dropped without a diagnostic, because a
                // root JAR may simply not be a legacy mod.
                archive = inspect(candidate);
            } catch (IOException | RuntimeException notLegacy) {
                continue;
            }
            // An archive with neither a mod entry nor a core plugin, such as a plain library, is
            // skipped without a notice.
            if (archive.mods().isEmpty() && archive.corePlugin().isEmpty()) {
                continue;
            }
            String name = candidate.getFileName().toString();
            // Root-level archives are accepted only when the filename or a mod's
            // Minecraft version names 1.7.10; anything else is left out with a notice.
            if (!name.contains(SOURCE_MINECRAFT)
                    && !archive.mods().stream()
                    .anyMatch(mod -> mod.minecraftVersion().contains(SOURCE_MINECRAFT))) {
                // For example, "helper.jar" whose only mod declares mcversion "1.7.2" fails both
                // tests and ends up here.
                diagnostics.add(LegacyDiagnostic.notice(
                        "LEGACY_ROOT_SKIPPED",
                        "mods/" + name
                                + " looks like an old FML mod but does not identify as "
                                + "Minecraft 1.7.10; put it in mods/1.7.10/ if it is one"));
                continue;
            }
            archives.add(archive);
        }
        return new Result(archives, diagnostics);
    }

    /**
     * Cheap pre-parse check: does the archive look like a legacy FML mod
     * without any modern loader marker? Rejects mods.toml / neoforge.mods.toml /
     * fabric.mod.json / quilt.mod.json / FMLModType / modlauncher or Forge service
     * files, then accepts an FMLCorePlugin, a 1.7.10 filename or a top-level
     * {@code .info} file. Used only for root-level JAR filtering; a more specific
     * parser handles the actual archive afterwards.
     *
     * @param jar root-level candidate
     * @return whether the archive deserves a full legacy parse
     */
    private static boolean mayBeLegacy(Path jar) {
        // The JAR is opened with verification off; only entry names and the manifest are read.
        try (JarFile file = new JarFile(jar.toFile(), false)) {
            // Each negative marker is checked before any positive one. A JAR with both mods.toml
            // and an FMLCorePlugin attribute is therefore rejected.
            if (file.getEntry("META-INF/mods.toml") != null
                    || file.getEntry("META-INF/neoforge.mods.toml") != null
                    || file.getEntry("fabric.mod.json") != null
                    || file.getEntry("quilt.mod.json") != null) return false;
            Manifest manifest = file.getManifest();
            Attributes attributes =
                    manifest == null ? null : manifest.getMainAttributes();
            if (attributes != null
                    && attributes.getValue("FMLModType") != null) return false;
            // Any service file under these two META-INF/services prefixes marks the JAR as
            // belonging to a newer loader.
            if (file.stream().anyMatch(item -> item.getName()
                    .startsWith("META-INF/services/cpw.mods.modlauncher")
                    || item.getName()
                    .startsWith("META-INF/services/net.minecraftforge."))) {
                return false;
            }
            if (attributes != null
                    && attributes.getValue("FMLCorePlugin") != null) return true;
            if (jar.getFileName().toString().contains(SOURCE_MINECRAFT)) return true;
            // Only top-level .info files count. "mcmod.info" qualifies, while "assets/x.info" and
            // "dependencies.info" do not.
            return file.stream().anyMatch(item -> !item.isDirectory()
                    && !item.getName().contains("/")
                    && item.getName().endsWith(".info")
                    && !item.getName().equals("dependencies.info"));
        } catch (IOException | RuntimeException unreadable) {
            // A file that is not a readable ZIP is treated as not legacy instead of being
            // reported.
            return false;
        }
    }

    /**
     * Inspects one archive without invoking any old class.
     *
     * @param path archive path
     * @return immutable archive model
     * @throws IOException when the archive is invalid or changed during scanning
     */
    public LegacyArchive inspect(Path path) throws IOException {
        // Annotated and metadata mods are kept apart until the end, because the merge below gives
        // each source different priority.
        List<LegacyMod> annotatedMods = new ArrayList<>();
        List<LegacyMod> metadataMods = new ArrayList<>();
        // Insertion-ordered sets keep entry order; the boolean returned by add doubles as the
        // duplicate check.
        Set<String> classes = new LinkedHashSet<>();
        Set<String> requirements = new LinkedHashSet<>();
        Set<String> requiredClasses = new LinkedHashSet<>();
        Set<String> resources = new LinkedHashSet<>();
        // Maps each class that has a one-constant getModContainerClass method to the class name
        // that method returns.
        Map<String, String> constantContainers = new LinkedHashMap<>();
        List<String> ats = new ArrayList<>();
        // The hash is taken before the JAR is opened and compared after it is closed; this first
        // hash is the one recorded in the result.
        String beforeHash = sha256(path);
        String corePlugin;
        try (JarFile jar = new JarFile(path.toFile(), false)) {
            Manifest manifest = jar.getManifest();
            // A missing manifest behaves like an empty one, so corePlugin and atList both become
            // empty strings.
            Attributes attributes =
                    manifest == null ? new Attributes() : manifest.getMainAttributes();
            corePlugin = value(attributes.getValue("FMLCorePlugin"));
            String atList = value(attributes.getValue("FMLAT"));
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                String name = entry.getName();
                // resources records every file entry name; the FMLAT check later uses it to
                // confirm that the listed files exist.
                if (!resources.add(name)) {
                    throw new IOException("duplicate JAR entry " + name);
                }
                // Only these three exact names are rejected here.
                if (name.equals("META-INF/mods.toml")
                        || name.equals("fabric.mod.json")
                        || name.equals("META-INF/neoforge.mods.toml")) {
                    throw new IOException("contains a modern loader descriptor; expected a Forge 1.7.10 archive");
                }
                if (name.endsWith(".class")) {
                    // The class name comes from the class file itself, not the entry path, so two
                    // entries declaring the same class are caught even under different paths.
                    ClassReader reader = new ClassReader(read(jar, entry));
                    String className = reader.getClassName().replace('/', '.');
                    if (!classes.add(className)) {
                        throw new IOException("duplicate class " + className);
                    }
                    reader.accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            // Only the FML @Mod annotation is inspected; returning null tells ASM
                            // to skip the values of every other annotation.
                            if (!descriptor.equals("Lcpw/mods/fml/common/Mod;")) {
                                return null;
                            }
                            Map<String, String> values = new LinkedHashMap<>();
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String key, Object value) {
                                    // Only String-valued elements are recorded; arrays, enums,
                                    // booleans and numbers are ignored.
                                    if (value instanceof String s) values.put(key, s);
                                }

                                @Override
                                public void visitEnd() {
                                    // Throwing from visitEnd escapes reader.accept and inspect, so
                                    // one @Mod without a modid fails the whole archive.
                                    String id = values.getOrDefault("modid", "");
                                    if (id.isBlank()) {
                                        throw new IllegalArgumentException(
                                                "missing legacy @Mod.modid in " + className);
                                    }
                                    // For example, "required-after:alpha@[1.0,);after:beta" gives
                                    // ["alpha@[1.0,)"]; the ordering-only "after:" token is
                                    // dropped.
                                    List<String> required =
                                            requiredAnnotationMods(values.getOrDefault("dependencies", ""));
                                    requirements.addAll(required);
                                    // A missing name falls back to the ID, and missing versions to
                                    // "". The resource is marked "@Mod" so merged entries can be
                                    // told apart.
                                    annotatedMods.add(new LegacyMod(
                                            id,
                                            values.getOrDefault("name", id),
                                            values.getOrDefault("version", ""),
                                            values.getOrDefault("acceptedMinecraftVersions", ""),
                                            className,
                                            "@Mod",
                                            required));
                                }
                            };
                        }

                        @Override
                        public MethodVisitor visitMethod(
                                int access,
                                String method,
                                String descriptor,
                                String signature,
                                String[] exceptions) {
                            // Methods are selected by name alone, in any class and with any
                            // descriptor; the descriptor is checked only in visitEnd.
                            if (!method.equals("getModContainerClass")
                                    && !method.equals("getRequirements")) {
                                return null;
                            }
                            // Each visited method gets its own state: the last string constant, a
                            // count of string constants, and a flag that other instruction kinds
                            // clear.
                            return new MethodVisitor(Opcodes.ASM9) {
                                String candidate;
                                boolean simple = true;
                                int constantCount;

                                @Override
                                public void visitLdcInsn(Object constant) {
                                    if (constant instanceof String s) {
                                        candidate = s;
                                        constantCount++;
                                        // Requirement strings are taken from any matching constant
                                        // in getRequirements, whatever else the method does;
                                        // strings without "@" are ignored.
                                        if (method.equals("getRequirements")
                                                && s.contains("@")
                                                && MOD_REFERENCE.matcher(s).matches()) {
                                            requirements.add(s);
                                        }
                                    } else {
                                        simple = false;
                                    }
                                }

                                @Override public void visitVarInsn(int opcode, int varIndex) {
                                    simple = false;
                                }

                                @Override public void visitMethodInsn(
                                        int opcode, String owner, String name, String desc, boolean itf) {
                                    simple = false;
                                }

                                @Override public void visitFieldInsn(
                                        int opcode, String owner, String name, String desc) {
                                    simple = false;
                                }

                                @Override public void visitJumpInsn(int opcode, Label label) {
                                    simple = false;
                                }

                                // ARETURN is the only zero-operand instruction that keeps the
                                // method simple.
                                @Override public void visitInsn(int opcode) {
                                    if (opcode != Opcodes.ARETURN) simple = false;
                                }

                                // The method qualifies only when it has the no-argument String
                                // descriptor, exactly one string constant, and no variable,
                                // method, field or jump instruction. For example, a body of just
                                // return "a.b.Container" qualifies.
                                @Override public void visitEnd() {
                                    if (method.equals("getModContainerClass")
                                            && descriptor.equals("()Ljava/lang/String;")
                                            && simple
                                            && constantCount == 1
                                            && candidate != null) {
                                        // The entry is keyed by the declaring class. Only the core
                                        // plugin's own entry is used later, both for container
                                        // metadata and for the archive's container field.
                                        constantContainers.put(className, candidate);
                                    }
                                }
                            };
                        }
                    }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                } else if (!name.contains("/") && name.endsWith(".info")
                        && !name.equals("dependencies.info")) {
                    // Each top-level .info file is parsed as a mod list, and its entry name is
                    // stored as the metadata resource of those mods.
                    readMetadata(new String(read(jar, entry), StandardCharsets.UTF_8),
                            name, metadataMods);
                } else if (name.equals("dependencies.info")) {
                    // dependencies.info contributes class names to requiredClasses, not mod IDs.
                    readLibraryRequirements(parse(new String(read(jar, entry), StandardCharsets.UTF_8)),
                            requiredClasses);
                }
            }
            // A declared core plugin must be a class in this same archive, compared by its dotted
            // name.
            if (!corePlugin.isEmpty() && !classes.contains(corePlugin)) {
                throw new IOException("FMLCorePlugin class is missing: " + corePlugin);
            }
            // FMLAT is a whitespace-separated list. For example, "a_at.cfg  b_at.cfg" yields
            // META-INF/a_at.cfg and META-INF/b_at.cfg, and each must exist as an entry.
            for (String at : atList.isBlank()
                    ? List.<String>of()
                    : List.of(atList.trim().split("\\s+"))) {
                String resource = "META-INF/" + at;
                // Rejecting ".." and a leading "/" keeps every access-transformer name directly
                // relative to META-INF.
                if (at.contains("..") || at.startsWith("/") || !resources.contains(resource)) {
                    throw new IOException("missing or invalid FMLAT resource " + resource);
                }
                ats.add(resource);
            }
            // A container is found only when the core plugin class itself returned a constant from
            // getModContainerClass.
            String container = constantContainers.get(corePlugin);
            if (container != null) {
                // The dotted class name is turned into an entry path; if no such entry exists, the
                // container is ignored without an error.
                JarEntry entry = jar.getJarEntry(container.replace('.', '/') + ".class");
                if (entry != null) {
                    LegacyMod coreMod = readContainerMetadata(read(jar, entry), container);
                    // Metadata files take priority; a container mod with an ID that is
                    // already described there is not added a second time.
                    if (coreMod != null && metadataMods.stream()
                            .noneMatch(existing -> existing.id().equals(coreMod.id()))) {
                        metadataMods.add(coreMod);
                    }
                }
            }
        }
        // The second hash is read after the JAR is closed. Any change to the file during discovery
        // fails the archive instead of producing a model that mixes two versions.
        if (!beforeHash.equals(sha256(path))) {
            throw new IOException("archive changed during discovery");
        }
        // Metadata mods go in first, so the map's order is metadata IDs followed by IDs found only
        // in @Mod annotations; two .info entries with one ID fail.
        Map<String, LegacyMod> mods = new LinkedHashMap<>();
        for (LegacyMod mod : metadataMods) {
            if (mods.putIfAbsent(mod.id(), mod) != null) {
                throw new IOException("duplicate metadata mod ID " + mod.id());
            }
            // Metadata requirements join those already collected from annotations and
            // getRequirements constants.
            requirements.addAll(mod.requiredMods());
        }
        for (LegacyMod mod : annotatedMods) {
            // For example, a @Mod with id "x", name "x" and version "" merged with metadata named
            // "X Mod" at version "1.2" yields name "X Mod" and version "1.2".
            LegacyMod metadata = mods.get(mod.id());
            // Metadata entries always have an empty entry class, so they are merged. Once a @Mod
            // is stored, its entry carries the class name, so a second @Mod with the same ID
            // fails.
            if (metadata != null && !metadata.entryClass().isEmpty()) {
                throw new IOException("duplicate @Mod ID " + mod.id());
            }
            // Non-blank @Mod values win and blank ones fall back to metadata; a @Mod name that is
            // only the ID gives way to a non-blank metadata name. The resource comes
            // from the metadata; requirements come only from the annotation.
            mods.put(mod.id(), metadata == null ? mod : new LegacyMod(
                    mod.id(),
                    mod.name().isBlank()
                            || mod.name().equals(mod.id()) && !metadata.name().isBlank()
                            ? metadata.name() : mod.name(),
                    mod.version().isBlank() ? metadata.version() : mod.version(),
                    mod.minecraftVersion().isBlank()
                            ? metadata.minecraftVersion() : mod.minecraftVersion(),
                    mod.entryClass(),
                    metadata.metadataResource(),
                    mod.requiredMods()));
        }
        // The stored path is absolute and normalised. The container field is the core plugin's
        // constant container class name, or "" when there is none.
        return new LegacyArchive(path.toAbsolutePath().normalize().toString(),
                beforeHash, List.copyOf(mods.values()), corePlugin,
                constantContainers.getOrDefault(corePlugin, ""), ats, classes,
                List.copyOf(requirements), List.copyOf(requiredClasses));
    }

    /**
     * Accepts only classes whose direct superclass is DummyModContainer. It tries each method
     * returning ModMetadata in turn and uses the first one that passes the checks below; otherwise
     * it returns null.
     */
    private static LegacyMod readContainerMetadata(byte[] bytes, String container) {
        ClassNode node = new ClassNode(Opcodes.ASM9);
        new ClassReader(bytes).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (!node.superName.equals("cpw/mods/fml/common/DummyModContainer")) {
            return null;
        }
        for (MethodNode method : node.methods) {
            if (!method.desc.equals("()Lcpw/mods/fml/common/ModMetadata;")) {
                continue;
            }
            Map<String, String> fields = new LinkedHashMap<>();
            boolean straightLine = true;
            int allocations = 0;
            for (AbstractInsnNode insn : method.instructions) {
                // Any branch or switch makes the method unusable, since its field values would
                // depend on runtime state.
                if (insn instanceof JumpInsnNode
                        || insn instanceof TableSwitchInsnNode
                        || insn instanceof LookupSwitchInsnNode) {
                    straightLine = false;
                }
                if (insn instanceof TypeInsnNode type
                        && type.getOpcode() == Opcodes.NEW
                        && type.desc.equals("cpw/mods/fml/common/ModMetadata")) {
                    // Counting allocations ensures that the field writes all belong to a single
                    // ModMetadata object.
                    allocations++;
                }
                // A String field write counts only when the instruction just before it is a string
                // constant. For example, meta.name = "Foo" compiles to LDC "Foo" then PUTFIELD
                // name, while a value taken from a variable is ignored. A later write to the same
                // field replaces an earlier one.
                if (insn instanceof FieldInsnNode field
                        && field.getOpcode() == Opcodes.PUTFIELD
                        && field.owner.equals("cpw/mods/fml/common/ModMetadata")
                        && field.desc.equals("Ljava/lang/String;")
                        && insn.getPrevious() instanceof LdcInsnNode literal
                        && literal.cst instanceof String text) {
                    fields.put(field.name, text);
                }
            }
            // For example, modId "x" with no name write gives name "x" and resource
            // "<container>#ModMetadata"; container mods never carry requirements.
            String id = fields.getOrDefault("modId", "");
            if (straightLine && allocations == 1 && !id.isBlank()) {
                return new LegacyMod(id,
                        fields.getOrDefault("name", id),
                        fields.getOrDefault("version", ""),
                        fields.getOrDefault("mcversion", ""),
                        "",
                        container + "#ModMetadata",
                        List.of());
            }
        }
        return null;
    }

    /**
     * Keeps only tokens beginning with required-after: or required-before:, taking the text after
     * the first colon. Input with no such token gives an empty list.
     */
    private static List<String> requiredAnnotationMods(String dependencies) {
        List<String> required = new ArrayList<>();
        for (String token : dependencies.split(";")) {
            String trimmed = token.trim();
            if (trimmed.startsWith("required-after:")
                    || trimmed.startsWith("required-before:")) {
                required.add(trimmed.substring(trimmed.indexOf(':') + 1));
            }
        }
        return required;
    }

    private static JsonElement parse(String text) {
        JsonReader reader = new JsonReader(new StringReader(text));
        // Lenient mode lets Gson accept the loosely written JSON found in old .info files. Syntax
        // errors still throw runtime exceptions, which scan reports as INVALID_ARCHIVE.
        reader.setLenient(true);
        return JsonParser.parseReader(reader);
    }

    /** Reads mod entries from a top-level array or a Forge {@code modList} array. */
    private static void readMetadata(String text, String resource, List<LegacyMod> mods) {
        JsonElement root = parse(text);
        // Accepts a bare array or an object with a modList array. Any other shape contributes no
        // mods and raises no error.
        JsonElement list = root.isJsonObject() ? root.getAsJsonObject().get("modList") : root;
        if (list == null || !list.isJsonArray()) return;
        for (JsonElement element : list.getAsJsonArray()) {
            // A non-object element in the list fails the whole archive.
            if (!element.isJsonObject()) {
                throw new IllegalArgumentException("invalid mod metadata in " + resource);
            }
            JsonObject mod = element.getAsJsonObject();
            String id = string(mod, "modid");
            if (id.isBlank()) {
                throw new IllegalArgumentException("missing modid in " + resource);
            }
            List<String> dependencies = new ArrayList<>();
            JsonElement required = mod.get("dependencies");
            if (required != null && required.isJsonArray()) {
                for (JsonElement dep : required.getAsJsonArray()) {
                    // getAsString throws when a dependency element is an object or array.
                    dependencies.add(dep.getAsString());
                }
            }
            // The name is not defaulted to the ID here; a blank metadata name stays blank, and the
            // merge in inspect checks for that.
            mods.add(new LegacyMod(id, string(mod, "name"), string(mod, "version"),
                    string(mod, "mcversion"), "", resource, dependencies));
        }
    }

    /** Collects the {@code class} values of dependencies.info, descending into arrays. */
    private static void readLibraryRequirements(JsonElement element, Set<String> classes) {
        // Descends only through arrays; an object contributes its own class value, but objects
        // nested inside it are not searched.
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                readLibraryRequirements(child, classes);
            }
        } else if (element.isJsonObject()) {
            String name = string(element.getAsJsonObject(), "class");
            if (!name.isBlank()) classes.add(name);
        }
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // A missing key or a JSON null gives ""; an object or array value makes getAsString throw.
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static byte[] read(JarFile jar, JarEntry entry) throws IOException {
        // The declared size can be -1 when unknown, so this early check is only a shortcut; the
        // read below enforces the limit on the bytes actually present.
        if (entry.getSize() > MAX_ENTRY_BYTES) {
            throw new IOException("entry is too large: " + entry.getName());
        }
        try (InputStream stream = jar.getInputStream(entry)) {
            // Reading at most one byte past the limit means an entry of exactly 8 MiB passes and
            // one of 8 MiB + 1 fails.
            byte[] bytes = stream.readNBytes((int) MAX_ENTRY_BYTES + 1);
            if (bytes.length > MAX_ENTRY_BYTES) {
                throw new IOException("entry is too large: " + entry.getName());
            }
            return bytes;
        }
    }

    /** Computes a lowercase hexadecimal SHA-256 digest. */
    public static String sha256(Path path) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream stream = Files.newInputStream(path)) {
                // The file is streamed in 32 KiB chunks, so its size does not limit hashing the
                // way MAX_ENTRY_BYTES limits entries.
                byte[] buffer = new byte[32 * 1024];
                int length;
                while ((length = stream.read(buffer)) != -1) {
                    digest.update(buffer, 0, length);
                }
            }
            // The result is 64 lowercase hexadecimal characters, the form inspect compares before
            // and after reading.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible); // NOPMD
        }
    }

    private static String value(String value) {
        // Turns a missing manifest attribute into "" and trims surrounding whitespace, so callers
        // can test with isEmpty instead of checking for null.
        return value == null ? "" : value.trim();
    }
}
