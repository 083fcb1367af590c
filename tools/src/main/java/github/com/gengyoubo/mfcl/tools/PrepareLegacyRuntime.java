/*
 * Builds one runtime jar from a client jar, a Forge jar and an SRG mapping file, with every class
 * renamed to SRG names. main checks each input against a fixed digest and reads both jars into
 * memory. It unpacks the LZMA-compressed Pack200 patch archive and applies each client binary
 * patch to the client class bytes with a GDiff patcher, which it loads by reflection from the
 * Forge jar. It then merges in the other Forge entries. Finally it remaps every class through
 * SrgRemapper, whose hierarchy graph comes from the merged bytes, and writes the result to a
 * temporary file that is moved over the output.
 */
package github.com.gengyoubo.mfcl.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.Adler32;

import org.glavo.pack200.Pack200;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.tukaani.xz.LZMAInputStream;

/**
 * Combines the official Minecraft 1.7.10 client jar and the Forge 10.13.4.1614
 * jar into one runtime jar, applying the Forge client binary patches and
 * remapping all classes to SRG names.
 */
public final class PrepareLegacyRuntime {
    /**
     * Exactly four path arguments are required, in the order the exception message gives.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            throw new IllegalArgumentException("client.jar forge.jar joined.srg output.jar");
        }
        Path client = Path.of(args[0]), forge = Path.of(args[1]),
                mapping = Path.of(args[2]), output = Path.of(args[3]);
        // All three files are hashed before any other work, so an unexpected input stops the run
        // early and the error shows the actual hex digest.
        verify(client, "SHA-1", "e80d9b3bf5085002218d4be59e668bac718abbc6");
        verify(forge, "SHA-256", "00d1ca02192c7efb87da95552ebf247021f1e1d642f86d0a03076314def11529");
        verify(mapping, "SHA-256", "43d4376110b2638213d3096f80f8395c076eb05b58d6c0dbd22c0d999b37a357");

        // The client entry map becomes the output content: patched classes replace entries in it,
        // and Forge entries are added to it later.
        Map<String, byte[]> inputs = readJar(client);
        Map<String, byte[]> forgeEntries = readJar(forge);
        byte[] packedPatches = forgeEntries.get("binpatches.pack.lzma");
        if (packedPatches == null) {
            throw new IOException("Forge client binary patches missing");
        }
        // Unpacking into an in-memory jar lets JarInputStream walk the patch entries below without
        // touching disk.
        ByteArrayOutputStream unpacked = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(unpacked);
             InputStream compressed = new LZMAInputStream(new ByteArrayInputStream(packedPatches))) {
            Pack200.newUnpacker().unpack(compressed, out);
        }

        int patches = 0;
        // The loader's parent is the platform loader, not the tool's classpath, so GDiffPatcher is
        // resolved from the Forge jar; it is then called through reflection.
        try (URLClassLoader diffClasses = new URLClassLoader(new URL[]{forge.toUri().toURL()},
                ClassLoader.getPlatformClassLoader());
             JarInputStream patchJar = new JarInputStream(new ByteArrayInputStream(unpacked.toByteArray()))) {
            Class<?> patcherType = diffClasses.loadClass("cpw.mods.fml.repackage.com.nothome.delta.GDiffPatcher");
            Object patcher = patcherType.getConstructor().newInstance();
            Method patch = patcherType.getMethod("patch", byte[].class, byte[].class);
            JarEntry patchEntry;
            // Only entries under binpatch/client/ that end in .binpatch are applied; every other
            // entry in the archive is skipped.
            while ((patchEntry = patchJar.getNextJarEntry()) != null) {
                if (!patchEntry.getName().startsWith("binpatch/client/")
                        || !patchEntry.getName().endsWith(".binpatch")) {
                    continue;
                }
                // Each record is read as a UTF string that is ignored, then a dotted class name,
                // another ignored UTF string, a boolean flag, an int checksum if the flag is set,
                // an int length and the diff bytes. For example, a.b.C becomes the key
                // a/b/C.class.
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(patchJar.readAllBytes()));
                input.readUTF();
                String source = input.readUTF().replace('.', '/') + ".class";
                input.readUTF();
                boolean versioned = input.readBoolean();
                // An absent class gives an empty base, which lets a patch create a new class.
                byte[] base = inputs.getOrDefault(source, new byte[0]);
                if (versioned) {
                    int expectedChecksum = input.readInt();
                    Adler32 checksum = new Adler32();
                    checksum.update(base);
                    // getValue returns an unsigned 32-bit value as a long, so it is cast to int to
                    // compare with the signed int from readInt.
                    if ((int) checksum.getValue() != expectedChecksum) {
                        throw new IOException("Binary patch input mismatch: " + source);
                    }
                } else if (base.length != 0) {
                    throw new IOException("Binary patch expected a new class: " + source);
                }
                int diffLength = input.readInt();
                // The length is limited to 0 through 16,777,216 bytes before any buffer is
                // allocated.
                if (diffLength < 0 || diffLength > 16 * 1024 * 1024) {
                    throw new IOException("Invalid patch length");
                }
                byte[] diff = input.readNBytes(diffLength);
                // readNBytes returns fewer bytes on a truncated stream, so a short read is
                // reported with the class name.
                if (diff.length != diffLength) {
                    throw new EOFException(source);
                }
                // The patched bytes overwrite the client entry, so only the patched version
                // reaches the output.
                inputs.put(source, (byte[]) patch.invoke(patcher, base, diff));
                patches++;
            }
        }
        if (patches < 100) {
            throw new IOException("Incomplete Forge patch set: " + patches);
        }
        // putIfAbsent lets client and patched entries win when a Forge entry has the same name.
        for (Map.Entry<String, byte[]> entry : forgeEntries.entrySet()) {
            if (!entry.getKey().startsWith("META-INF/") && !entry.getKey().equals("binpatches.pack.lzma")) {
                inputs.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
        // The hierarchy source also includes Forge's META-INF entries, and inputs overrides it so
        // patched bytes define each class's parents.
        Map<String, byte[]> hierarchyInputs = new HashMap<>(forgeEntries);
        hierarchyInputs.putAll(inputs);
        SrgRemapper remapper = new SrgRemapper(mapping, hierarchyInputs);
        Files.createDirectories(output.toAbsolutePath().getParent());
        // The temporary file sits in the output directory so the final move replaces the output in
        // one step; the finally block removes it if the move never happens.
        Path temporary = Files.createTempFile(output.toAbsolutePath().getParent(), "mfcl-runtime-", ".jar");
        int remapped = 0;
        try {
            try (JarOutputStream target = new JarOutputStream(Files.newOutputStream(temporary))) {
                Set<String> outputNames = new HashSet<>();
                // Entries are sorted by name, and every timestamp is set to 0, so identical inputs
                // produce the same entry order and times.
                for (Map.Entry<String, byte[]> entry : new TreeMap<>(inputs).entrySet()) {
                    String name = entry.getKey();
                    // No input META-INF content is copied; the provenance file written below is
                    // the only META-INF entry.
                    if (name.startsWith("META-INF/") || name.endsWith("/")) {
                        continue;
                    }
                    byte[] bytes = entry.getValue();
                    if (name.endsWith(".class")) {
                        ClassReader reader = new ClassReader(bytes);
                        // Flag 0 means frames and max stack are kept from the input, which stays
                        // valid because the remap and the POP substitution leave stack effects
                        // unchanged.
                        ClassWriter writer = new ClassWriter(0);
                        ClassVisitor visitor = new ClassRemapper(writer, remapper);
                        if (reader.getClassName().equals("cpw/mods/fml/relauncher/FMLRelaunchLog")) {
                            // Drop System.setOut/setErr calls, popping the stream argument instead
                            visitor = new ClassVisitor(Opcodes.ASM9, visitor) {
                                @Override
                                public MethodVisitor visitMethod(int access, String methodName, String descriptor,
                                        String signature, String[] exceptions) {
                                    return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access,
                                            methodName, descriptor, signature, exceptions)) {
                                        @Override
                                        public void visitMethodInsn(int opcode, String owner, String name,
                                                String descriptor, boolean isInterface) {
                                            // setOut and setErr are static calls that take one
                                            // stream and return void, so a POP consumes the same
                                            // argument and the stack depth stays the same.
                                            if (owner.equals("java/lang/System")
                                                    && (name.equals("setOut") || name.equals("setErr"))) {
                                                visitInsn(Opcodes.POP);
                                            } else {
                                                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
                                            }
                                        }
                                    };
                                }
                            };
                        }
                        reader.accept(visitor, 0);
                        // The entry name comes from the remapped internal class name, so two
                        // classes mapped to one name collide in the check below.
                        name = remapper.map(reader.getClassName()) + ".class";
                        bytes = writer.toByteArray();
                        remapped++;
                    }
                    if (!outputNames.add(name)) {
                        throw new IOException("Duplicate remapped runtime class: " + name);
                    }
                    JarEntry out = new JarEntry(name);
                    out.setTime(0);
                    target.putNextEntry(out);
                    target.write(bytes);
                    target.closeEntry();
                }
                // The provenance entry records the applied patch count alongside the fixed version
                // and namespace labels.
                JarEntry provenance = new JarEntry("META-INF/mfcl-runtime.properties");
                provenance.setTime(0);
                target.putNextEntry(provenance);
                target.write(("minecraft=1.7.10\nforge=10.13.4.1614\nnamespace=srg\nbinaryPatches="
                        + patches + "\n").getBytes(StandardCharsets.UTF_8));
                target.closeEntry();
            }
            Files.move(temporary, output, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary);
        }
        System.out.println("MFCL_RUNTIME_PREPARED classes=" + remapped
                + " binaryPatches=" + patches + " output=" + output);
    }

    /**
     * The whole file is read into memory, and the lowercase hex from HexFormat.of() must match the
     * expected string exactly.
     */
    private static void verify(Path file, String algorithm, String expected) throws Exception {
        String actual = HexFormat.of().formatHex(MessageDigest.getInstance(algorithm)
                .digest(Files.readAllBytes(file)));
        if (!actual.equals(expected)) {
            throw new IOException("Unrecognized input: " + file + " " + actual);
        }
    }

    /**
     * Directory entries are skipped, and the LinkedHashMap keeps the jar's entry order, keyed by
     * entry name.
     */
    private static Map<String, byte[]> readJar(Path file) throws IOException {
        LinkedHashMap<String, byte[]> entries = new LinkedHashMap<>();
        try (JarFile jar = new JarFile(file.toFile())) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory()) {
                    continue;
                }
                try (InputStream input = jar.getInputStream(entry)) {
                    entries.put(entry.getName(), input.readAllBytes());
                }
            }
        }
        return entries;
    }

    /**
     * Renames classes through a direct table and renames fields and methods by walking the
     * original-name hierarchy until a mapping is found. Member keys use original owner and member
     * names, and the value is only the final name segment.
     */
    static final class SrgRemapper extends Remapper {
        private final Map<String, String> classes = new HashMap<>();
        private final Map<String, String> fields = new HashMap<>();
        private final Map<String, String> methods = new HashMap<>();
        private final Map<String, List<String>> parents = new HashMap<>();

        /**
         * Lines are split on single spaces: for CL: the key is p[1] and the value p[2]; for FD:
         * the key is p[1]; for MD: the key is p[1] joined to the descriptor p[2]. Lines with any
         * other first token are ignored.
         */
        SrgRemapper(Path mapping, Map<String, byte[]> inputs) throws IOException {
            for (String line : Files.readAllLines(mapping)) {
                String[] p = line.split(" ");
                switch (p[0]) {
                    case "CL:" -> classes.put(p[1], p[2]);
                    case "FD:" -> fields.put(p[1], simple(p[2]));
                    case "MD:" -> methods.put(p[1] + p[2], simple(p[3]));
                    default -> {
                    }
                }
            }
            // For each class, the parent list holds the superclass first and then the interfaces;
            // classes that have no entry, such as JDK types, end the walk.
            for (Map.Entry<String, byte[]> entry : inputs.entrySet()) {
                if (entry.getKey().endsWith(".class")) {
                    ClassReader c = new ClassReader(entry.getValue());
                    ArrayList<String> supers = new ArrayList<>();
                    if (c.getSuperName() != null) {
                        supers.add(c.getSuperName());
                    }
                    supers.addAll(List.of(c.getInterfaces()));
                    parents.put(c.getClassName(), supers);
                }
            }
        }
        /**
         * For example, "x/y/func_1_a" gives "func_1_a"; a value with no slash is returned whole,
         * since -1 + 1 is 0.
         */
        private static String simple(String value) {
            return value.substring(value.lastIndexOf('/') + 1);
        }
        /**
         * If a name has no direct entry, the part before the last '$' is mapped recursively: if a
         * maps to x/A and a$b has no entry, the result is x/A$b. A name with no '$' and no entry
         * is returned unchanged.
         */
        @Override public String map(String name) {
            String mapped = classes.get(name);
            if (mapped != null) {
                return mapped;
            }
            int nested = name.lastIndexOf('$');
            return nested < 0 ? name : map(name.substring(0, nested)) + name.substring(nested);
        }
        /**
         * The search is depth-first, superclass before interfaces, and returns the first match.
         * The seen set stops a second visit through a shared interface, and it also stops cycles.
         */
        private String member(String owner, String name, String desc,
                Map<String, String> table, Set<String> seen) {
            if (!seen.add(owner)) {
                return null;
            }
            String direct = table.get(owner + "/" + name + desc);
            if (direct != null) {
                return direct;
            }
            for (String parent : parents.getOrDefault(owner, List.of())) {
                String inherited = member(parent, name, desc, table, seen);
                if (inherited != null) {
                    return inherited;
                }
            }
            return null;
        }
        @Override public String mapFieldName(String owner, String name, String desc) {
            // An empty descriptor is used because field keys in the table carry no descriptor.
            String result = member(owner, name, "", fields, new HashSet<>());
            return result == null ? name : result;
        }
        @Override public String mapMethodName(String owner, String name, String desc) {
            // Constructors and static initializers are never renamed.
            if (name.startsWith("<")) {
                return name;
            }
            String result = member(owner, name, desc, methods, new HashSet<>());
            return result == null ? name : result;
        }
    }
}
