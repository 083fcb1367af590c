/*
 * Prepares a private Forge 1.7.10 runtime directory from pinned downloads, patches the client
 * through an embedded tool, and publishes the result only after LegacyRuntimeCheck accepts it.
 * prepareIfNeeded decides from the game directory whether work is needed, then calls install.
 * install takes a file lock, lets build fill a uniquely named staging directory, verifies that
 * directory and swaps it in through replace. Every network fetch goes through fetchVerified, which
 * writes a .part file, checks any pinned digest and moves the file into the download cache;
 * download, mappings and installNames retry it up to ATTEMPTS times. ensureNames and installNames
 * add the MCP name tables to a runtime that already exists.
 */
package github.com.gengyoubo.mfcl.legacy.runtime;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import github.com.gengyoubo.mfcl.legacy.LegacyDiagnostic;
import github.com.gengyoubo.mfcl.legacy.LegacyDiscovery;
import github.com.gengyoubo.mfcl.legacy.LegacyPaths;
import github.com.gengyoubo.mfcl.legacy.LegacyRuntimeCheck;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Builds the private Forge 1.7.10 development runtime consumed by
 * {@link LegacyRuntimeCheck}: a SRG-mapped client, libraries pinned by SHA,
 * matching version/asset metadata and every Minecraft language file.
 */
public final class RuntimeInstaller {
    /** JVM property that can disable automatic runtime preparation. */
    public static final String AUTO_PREPARE_PROPERTY = "mfcl.autoPrepareRuntime";
    /**
     * Name of the JSON file, written last by build through writeManifest, that records the SHA-256
     * of every input and resource in the runtime.
     */
    static final String MANIFEST = "runtime-manifest.json";
    /**
     * Zip built by languagePack; writeManifest lists it under resources, not inputs.
     */
    static final String LANGUAGE_PACK = "minecraft-1.7.10-languages.zip";
    /**
     * Pinned version metadata; build reads the client download and the library list from it.
     */
    static final Download VERSION_JSON =
            new Download("minecraft-1.7.10-version.json",
                    "https://piston-meta.mojang.com/v1/packages/ed5d8789ed29872ea2ef1c348302b0c55e3f3468/1.7.10.json",
                    "SHA-1", "ed5d8789ed29872ea2ef1c348302b0c55e3f3468");
    /**
     * Pinned asset index; languagePack selects the language entries from its objects map.
     */
    static final Download ASSET_INDEX =
            new Download("minecraft-1.7.10-assets.json",
                    "https://launchermeta.mojang.com/v1/packages/1863782e33ce7b584fc45b037325a1964e095d3e/1.7.10.json",
                    "SHA-1", "1863782e33ce7b584fc45b037325a1964e095d3e");
    /**
     * The archive fetched from this address carries no pinned hash; only the joined.srg extracted
     * from it is checked, against SRG_SHA256.
     */
    static final String MCP_URL = "https://maven.minecraftforge.net/de/oceanlabs/mcp/mcp/"
            + "1.7.10/mcp-1.7.10-srg.zip";
    /**
     * Expected lowercase hex SHA-256 of the extracted joined.srg; mappings compares it with digest
     * output, so it must stay lowercase.
     */
    static final String SRG_SHA256 = "43d4376110b2638213d3096f80f8395c076eb05b58d6c0dbd22c0d999b37a357";
    /**
     * File-name key under which build finds the Forge jar among the spec's runtime inputs; the jar
     * is patched into the client instead of being copied.
     */
    static final String FORGE_UNIVERSAL = "forge-1.7.10-10.13.4.1614-1.7.10-universal.jar";

    /** Stable MCP 12 name archive. */
    static final String MCP_NAMES_URL = "https://maven.minecraftforge.net/de/oceanlabs/mcp/mcp_stable/"
            + "12-1.7.10/mcp_stable-12-1.7.10.zip";
    /** Human-readable MCP 12 field names shipped in the runtime directory. */
    public static final String FIELD_NAMES = "mcp-stable-12-1.7.10-fields.csv";
    /** Human-readable MCP 12 method names shipped in the runtime directory. */
    public static final String METHOD_NAMES = "mcp-stable-12-1.7.10-methods.csv";

    /** Pinned SHA-256 of the two CSV tables inside the mcp_stable archive. */
    static final Map<String, String> NAME_TABLES = Map.of(
            "fields.csv", "bc15d3e0d509bd3240bff79b91816f59b527b92b02d8ea67477d2f36d0929fd8",
            "methods.csv", "ba91c6bcd9a76ba4400729e0b3232daf0d4c47abed708c758318927540a33121");

    /**
     * Jars that patch places beside the embedded preparation tool on an isolated class path; each
     * is fetched from Maven Central and checked by SHA-256.
     */
    static final List<Download> TOOLING = List.of(
            maven("org/ow2/asm/asm/9.7.1/asm-9.7.1.jar",
                    "8cadd43ac5eb6d09de05faecca38b917a040bb9139c7edeb4cc81c740b713281"),
            maven("org/ow2/asm/asm-tree/9.7.1/asm-tree-9.7.1.jar",
                    "9929881f59eb6b840e86d54570c77b59ce721d104e6dfd7a40978991c2d3b41f"),
            maven("org/ow2/asm/asm-commons/9.7.1/asm-commons-9.7.1.jar",
                    "9a579b54d292ad9be171d4313fd4739c635592c2b5ac3a459bbd1049cddec6a0"),
            maven("org/glavo/pack200/0.3.0/pack200-0.3.0.jar",
                    "9b65fae9a51947f8d9bb9f2baf5eeacbddc74423037372fe3d4f62b78f30635d"),
            maven("org/tukaani/xz/1.10/xz-1.10.jar",
                    "95c63c1a55b22dd6453890a419cc1a640f790bbf7d8ae82db1e30aefefb08888"));

    /** Minecraft libraries that are not taken from the version metadata. */
    private static final Pattern REPLACED_LIBRARY =
            Pattern.compile("guava|log4j|commons-lang3");
    /** Forge's Scala and Typesafe libraries, which come from pinned downloads. */
    private static final Pattern LANGUAGE_LIBRARY = Pattern.compile(
            "^(org\\.scala-lang(?:\\.plugins)?|com\\.typesafe(?:\\.akka)?):.*");
    /**
     * Matches only files directly under minecraft/lang/ that end in .lang, so a nested path such
     * as minecraft/lang/x/y.lang is excluded.
     */
    private static final Pattern LANGUAGE_ASSET = Pattern.compile("^minecraft/lang/[^/]+\\.lang$");
    /**
     * Fixed modification time given to every language-pack entry, so the zip bytes do not depend
     * on when the install ran.
     */
    private static final FileTime ASSET_TIME = FileTime.fromMillis(1403740800000L);
    /**
     * Total tries, not retries: with 3, a fetch may fail twice and still succeed on the third try.
     */
    private static final int ATTEMPTS = 3;

    /**
     * One pinned file: cache file name, source address, MessageDigest algorithm name and expected
     * hex hash; a null hash makes fetchVerified skip verification.
     */
    record Download(String file, String url, String algorithm, String hash) {
    }

    /**
     * Writes the body found at a URL to the target path; httpFetch is the production
     * implementation, and the package-private constructor accepts any other.
     */
    @FunctionalInterface
    interface Fetcher {
        void fetch(String url, Path target) throws IOException;
    }

    /**
     * Kept absolute and normalized, so getParent and the lock and staging siblings derived from it
     * resolve to real directories.
     */
    private final Path runtimeDirectory;
    /**
     * Cache for verified downloads; install deletes it after success only when it equals
     * defaultDownloads(runtimeDirectory).
     */
    private final Path downloadDirectory;
    private final Consumer<String> progress;
    private final Fetcher fetcher;

    /**
     * Lets callers choose the download directory and the fetcher; both paths are normalized so the
     * equality test in install matches the default directory.
     */
    RuntimeInstaller(Path runtimeDirectory, Path downloadDirectory, Consumer<String> progress,
                     Fetcher fetcher) {
        this.runtimeDirectory = runtimeDirectory.toAbsolutePath().normalize();
        this.downloadDirectory = downloadDirectory.toAbsolutePath().normalize();
        this.progress = progress;
        this.fetcher = fetcher;
    }

    /** Creates an HTTP installer that caches downloads outside the new runtime. */
    public RuntimeInstaller(Path runtimeDirectory, Consumer<String> progress) {
        this(runtimeDirectory, defaultDownloads(runtimeDirectory), progress, RuntimeInstaller::httpFetch);
    }

    /** Default download directory: a sibling of the runtime directory. */
    static Path defaultDownloads(Path runtimeDirectory) {
        // Normalizing first makes getFileName the last real segment, so runtime/1.7.10 gives
        // runtime/1.7.10.downloads.
        Path runtime = runtimeDirectory.toAbsolutePath().normalize();
        return runtime.resolveSibling(runtime.getFileName() + ".downloads");
    }

    /**
     * Prepares the runtime when legacy mods are present and the runtime check reports
     * errors. Returns {@code null} when startup should continue, otherwise the reason
     * the runtime is still unusable.
     */
    public static String prepareIfNeeded(Path gameDirectory, Path runtimeDirectory,
                                         Consumer<String> progress) {
        // Work is needed if any of three sources finds legacy mods: JARs directly in mods/1.7.10,
        // archives at the game root, or archives named by a Maven dependency list.
        if (!hasLegacyJars(gameDirectory.resolve("mods/1.7.10"))
                && !hasRootLegacyMods(gameDirectory)
                && !hasMavenArchives(gameDirectory)) {
            return null;
        }
        // Run LegacyRuntimeCheck only after the cheap mod-directory precondition.
        List<LegacyDiagnostic> errors = LegacyRuntimeCheck.errors(runtimeDirectory);
        if (errors.isEmpty()) {
            return null;
        }
        // Boolean.parseBoolean accepts only "true" in any case, so values such as "yes" or "1"
        // also turn automatic preparation off.
        if (!Boolean.parseBoolean(System.getProperty(AUTO_PREPARE_PROPERTY, "true"))) {
            progress.accept("Private Forge 1.7.10 runtime is not usable and automatic preparation is "
                    + "disabled by -D" + AUTO_PREPARE_PROPERTY + "=false");
            return "automatic preparation is disabled by -D" + AUTO_PREPARE_PROPERTY + "=false";
        }
        // Only the first diagnostic is shown, as a summary of why the runtime is rebuilt.
        progress.accept("Private Forge 1.7.10 runtime is not usable (" + errors.get(0).message()
                + "); preparing it automatically");
        // LinkageError is caught too, because patch loads and runs the preparation tool
        // reflectively and its classes can fail to link; any failure becomes a returned reason,
        // not a thrown error.
        try {
            new RuntimeInstaller(runtimeDirectory, progress).install(false);
            return null;
        } catch (IOException | RuntimeException | LinkageError failure) {
            progress.accept("Automatic runtime preparation failed: " + failure);
            return "the automatic download failed this startup: " + failure;
        }
    }

    /** True when the game directory root holds legacy mod archives. */
    private static boolean hasRootLegacyMods(Path gameDirectory) {
        try {
            // An IOException while scanning the root counts as no legacy mods.
            return !new LegacyDiscovery().rootArchives(new LegacyPaths(gameDirectory))
                    .archives().isEmpty();
        } catch (IOException failure) {
            return false;
        }
    }

    /** True when a Maven directory lists legacy dependencies and the scan finds archives. */
    private static boolean hasMavenArchives(Path gameDirectory) {
        try {
            LegacyPaths paths = new LegacyPaths(gameDirectory);
            // Skip the scan when neither Maven directory has a dependency list.
            if (Files.isRegularFile(paths.mavenDirectory().resolve("legacy-dependencies.json"))
                    || Files.isRegularFile(paths.gradleMavenDirectory().resolve("legacy-dependencies.json"))) {
                // A full scan runs only when one of the two dependency lists exists; I/O and
                // runtime failures in the scan both count as no archives.
                return !new LegacyDiscovery().scan(paths).archives().isEmpty();
            }
            return false;
        } catch (IOException | RuntimeException failure) {
            return false;
        }
    }

    /** True if the directory directly contains a JAR file. */
    static boolean hasLegacyJars(Path modDirectory) {
        if (!Files.isDirectory(modDirectory)) {
            return false;
        }
        // Only direct children are listed, and the .jar suffix is compared case-insensitively, so
        // MOD.JAR counts but a JAR in a subdirectory does not.
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(modDirectory, file -> Files.isRegularFile(file)
                && file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))) {
            // One match is enough; the stream is not read past the first entry.
            return jars.iterator().hasNext();
        } catch (IOException failure) {
            return false;
        }
    }

    /**
     * Installs the runtime under a file lock. Re-running is idempotent: usable
     * current outputs are retained and cached downloads are verified before reuse.
     */
    public void install(boolean force) throws IOException {
        // The lock file, the staging directories and a replaced runtime's backup all live in this
        // parent, so the moves in replace stay on one file system.
        Path parent = runtimeDirectory.getParent();
        Files.createDirectories(parent);
        Files.createDirectories(downloadDirectory);
        // The lock is held across the check, the build and the replace, so a second installer
        // waits and then, unless forced, finds the runtime ready and returns.
        try (FileChannel lockFile = FileChannel.open(parent.resolve(runtimeDirectory.getFileName() + ".lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = lockFile.lock()) {
            // With force, a runtime that already passes the check is rebuilt anyway.
            if (!force && LegacyRuntimeCheck.errors(runtimeDirectory).isEmpty()) {
                progress.accept("Private Forge 1.7.10 runtime is already prepared: " + runtimeDirectory);
                return;
            }
            // A random suffix keeps a leftover directory from an earlier crashed run from clashing
            // with this one.
            Path staging = parent.resolve(runtimeDirectory.getFileName()
                    + ".installing-" + UUID.randomUUID());
            try {
                Files.createDirectories(staging);
                build(staging);
                // Verify the staged runtime before it replaces the current one.
                List<LegacyDiagnostic> problems = LegacyRuntimeCheck.errors(staging);
                if (!problems.isEmpty()) {
                    throw new IOException("Prepared runtime failed verification: "
                            + problems.get(0).message());
                }
                replace(staging);
            } finally {
                // After a successful replace the staging path no longer exists and deleteTree
                // returns at once; after a failure it removes the partial build.
                deleteTree(staging);
            }
        }
        // The default downloads are transient, not an artifact cache.
        if (downloadDirectory.equals(defaultDownloads(runtimeDirectory))) {
            deleteTree(downloadDirectory);
        }
        progress.accept("Private Forge 1.7.10 runtime is ready: " + runtimeDirectory);
    }

    /**
     * Order matters: the version metadata must be read before Minecraft's libraries are known, and
     * the Forge jar must be downloaded before its own version.json can name the language
     * libraries.
     */
    private void build(Path staging) throws IOException {
        JsonObject spec = json(resource("/mfcl/runtime-inputs/nei-reference-inputs.json"));
        JsonObject languagePins = json(resource("/mfcl/runtime-inputs/legacy-language-inputs.json"));
        Path versionFile = download(VERSION_JSON, "Minecraft 1.7.10 version metadata");
        JsonObject metadata = json(Files.readString(versionFile, StandardCharsets.UTF_8));
        LinkedHashMap<String, Download> runtimeInputs = new LinkedHashMap<>();
        // Only entries whose directory is "runtime" become inputs; each is keyed by file name and
        // pinned by SHA-256.
        for (JsonElement element : spec.getAsJsonArray("dependencies")) {
            JsonObject dependency = element.getAsJsonObject();
            if (!"runtime".equals(dependency.get("directory").getAsString())) {
                continue;
            }
            runtimeInputs.put(dependency.get("file").getAsString(), new Download(
                    dependency.get("file").getAsString(), dependency.get("url").getAsString(),
                    "SHA-256", dependency.get("sha256").getAsString()));
        }
        // putAll replaces a spec entry that has the same file name with the Minecraft library
        // while keeping the spec's position in the iteration order.
        runtimeInputs.putAll(minecraftLibraries(metadata));
        JsonObject client = metadata.getAsJsonObject("downloads").getAsJsonObject("client");
        Download clientJar = new Download("minecraft-client-1.7.10.jar", client.get("url").getAsString(),
                "SHA-1", client.get("sha1").getAsString());
        // Looked up by file name, so the Forge entry must come from the spec with exactly
        // FORGE_UNIVERSAL as its file.
        Download forge = runtimeInputs.get(FORGE_UNIVERSAL);
        if (forge == null) {
            throw new IOException("Runtime specification has no " + FORGE_UNIVERSAL);
        }
        Path srg = mappings();
        Path clientFile = download(clientJar, "Minecraft 1.7.10 client");
        Path forgeFile = download(forge, "Forge 10.13.4.1614");
        ArrayList<String> inputs = new ArrayList<>();
        int index = 0;
        // index also advances for the skipped Forge entry, so the progress labels stay numbered
        // against runtimeInputs.size().
        for (Download input : runtimeInputs.values()) {
            index++;
            // The identity test is enough because forge is the very object stored in the map;
            // Forge goes only into patch, never into the staging directory as is.
            if (input == forge) {
                continue;
            }
            Path file = download(input, "runtime library " + index + "/" + runtimeInputs.size());
            Files.copy(file, staging.resolve(input.file()), StandardCopyOption.REPLACE_EXISTING);
            inputs.add(input.file());
        }
        // Forge's Scala and Typesafe libraries come from pinned downloads.
        for (Download library : languageLibraries(forgeFile, languagePins)) {
            Path file = download(library, "Forge language library");
            Files.copy(file, staging.resolve(library.file()), StandardCopyOption.REPLACE_EXISTING);
            // A language library whose file name already came from the spec is copied again but
            // listed once.
            if (!inputs.contains(library.file())) {
                inputs.add(library.file());
            }
        }
        // The patched jar is written straight into staging, and its name is added to inputs so the
        // manifest hashes it.
        patch(clientFile, forgeFile, srg, staging.resolve("minecraft-forge-1.7.10-srg.jar"));
        inputs.add("minecraft-forge-1.7.10-srg.jar");
        languagePack(staging.resolve(LANGUAGE_PACK));
        writeManifest(staging, inputs, List.of(LANGUAGE_PACK));
    }

    /** Collects the downloadable Minecraft libraries, except the replaced ones, keyed by file name. */
    static Map<String, Download> minecraftLibraries(JsonObject metadata) {
        // LinkedHashMap keeps the metadata's library order, which build then uses for copying and
        // progress numbering.
        LinkedHashMap<String, Download> result = new LinkedHashMap<>();
        for (JsonElement element : metadata.getAsJsonArray("libraries")) {
            JsonObject library = element.getAsJsonObject();
            JsonObject downloads = library.getAsJsonObject("downloads");
            // Entries without a downloads.artifact object are skipped, as is any name containing
            // guava, log4j or commons-lang3 anywhere, because find() is used rather than
            // matches().
            if (downloads == null || !downloads.has("artifact")
                    || REPLACED_LIBRARY.matcher(library.get("name").getAsString()).find()) {
                continue;
            }
            JsonObject artifact = downloads.getAsJsonObject("artifact");
            String path = artifact.get("path").getAsString();
            // The cache file name is the last path segment; a path a/b/c-1.0.jar gives c-1.0.jar.
            String file = path.substring(path.lastIndexOf('/') + 1);
            // putIfAbsent keeps the first library when two share a file name.
            result.putIfAbsent(file, new Download(file, artifact.get("url").getAsString(),
                    "SHA-1", artifact.get("sha1").getAsString()));
        }
        return result;
    }

    /** Resolves Forge's Scala and Typesafe libraries to their pinned downloads. */
    static List<Download> languageLibraries(Path forgeJar, JsonObject pins) throws IOException {
        JsonObject forgeVersion;
        try (ZipFile zip = new ZipFile(forgeJar.toFile())) {
            ZipEntry entry = zip.getEntry("version.json");
            if (entry == null) {
                throw new IOException("Forge JAR has no version.json");
            }
            try (InputStream in = zip.getInputStream(entry)) {
                forgeVersion = json(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        ArrayList<Download> result = new ArrayList<>();
        // Only coordinates whose group is org.scala-lang, org.scala-lang.plugins, com.typesafe or
        // com.typesafe.akka are taken; the other Forge libraries are ignored here.
        for (JsonElement element : forgeVersion.getAsJsonArray("libraries")) {
            String name = element.getAsJsonObject().get("name").getAsString();
            if (!LANGUAGE_LIBRARY.matcher(name).matches()) {
                continue;
            }
            ArrayList<JsonObject> matches = new ArrayList<>();
            for (JsonElement pin : pins.getAsJsonArray("dependencies")) {
                if (name.equals(pin.getAsJsonObject().get("coordinate").getAsString())) {
                    matches.add(pin.getAsJsonObject());
                }
            }
            // Exactly one pin must match the coordinate; zero or several pins both abort the
            // build.
            if (matches.size() != 1) {
                throw new IOException("Unpinned Forge library: " + name);
            }
            JsonObject pin = matches.get(0);
            result.add(new Download(pin.get("file").getAsString(), pin.get("url").getAsString(),
                    "SHA-256", pin.get("sha256").getAsString()));
        }
        return result;
    }

    private Path mappings() throws IOException {
        Path srg = downloadDirectory.resolve("joined-1.7.10.srg");
        // A cached joined.srg with the pinned hash is reused, so the archive is neither fetched
        // nor opened.
        if (Files.isRegularFile(srg) && digest(srg, "SHA-256").equals(SRG_SHA256)) {
            return srg;
        }
        Path archive = downloadDirectory.resolve("mcp-1.7.10-srg.zip");
        for (int attempt = 1;; attempt++) {
            try {
                // An archive left by an earlier run is reused without a hash check; a bad archive
                // shows up as a missing entry, a zip error or a wrong extracted hash, all of which
                // delete it below.
                if (!Files.isRegularFile(archive)) {
                    fetchVerified(new Download(archive.getFileName().toString(), MCP_URL, null, null),
                            archive, "MCP 1.7.10 mappings");
                }
                // joined.srg is extracted to a .part file first, so the final path only ever holds
                // a file whose hash has been checked.
                Path temporary = downloadDirectory.resolve(srg.getFileName() + ".part");
                try (ZipFile zip = new ZipFile(archive.toFile())) {
                    ZipEntry entry = zip.getEntry("joined.srg");
                    if (entry == null) {
                        throw new IOException("MCP archive has no joined.srg");
                    }
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, temporary, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                if (!digest(temporary, "SHA-256").equals(SRG_SHA256)) {
                    Files.delete(temporary);
                    throw new IOException("MCP mappings differ from the pinned reference");
                }
                move(temporary, srg);
                return srg;
            } catch (IOException failure) {
                // Deleting the archive makes the next attempt download it afresh instead of
                // reopening the same bad file.
                Files.deleteIfExists(archive);
                if (attempt >= ATTEMPTS) {
                    throw failure;
                }
                progress.accept("Retrying MCP mappings after: " + failure.getMessage());
            }
        }
    }

    /** True when the pinned human-readable MCP name tables are present. */
    public static boolean hasNames(Path runtimeDirectory) {
        try {
            // A missing table makes digest throw, which counts as absent; a table present with the
            // wrong contents also fails the check.
            return digest(runtimeDirectory.resolve(FIELD_NAMES), "SHA-256").equals(NAME_TABLES.get("fields.csv"))
                    && digest(runtimeDirectory.resolve(METHOD_NAMES), "SHA-256").equals(NAME_TABLES.get("methods.csv"));
        } catch (IOException missing) {
            return false;
        }
    }

    /**
     * Installs missing MCP 12 field and method names into an already prepared runtime.
     * A failure is returned to the caller instead of being thrown.
     */
    public static String ensureNames(Path runtimeDirectory, Consumer<String> progress) {
        // Existing tables are checked first, so a runtime that already has them needs no further
        // checks.
        if (hasNames(runtimeDirectory)) {
            return null;
        }
        if (!Files.isDirectory(runtimeDirectory)) {
            return "no prepared runtime";
        }
        if (!Boolean.parseBoolean(System.getProperty(AUTO_PREPARE_PROPERTY, "true"))) {
            return "automatic preparation is disabled by -D" + AUTO_PREPARE_PROPERTY + "=false";
        }
        try {
            // A dedicated .names-downloads sibling is used and always deleted afterwards, even on
            // failure, so it never mixes with install's download cache.
            RuntimeInstaller installer = new RuntimeInstaller(runtimeDirectory,
                    runtimeDirectory.resolveSibling(runtimeDirectory.getFileName() + ".names-downloads"),
                    progress, RuntimeInstaller::httpFetch);
            try {
                installer.installNames();
            } finally {
                deleteTree(installer.downloadDirectory);
            }
            return null;
        } catch (IOException | RuntimeException failure) {
            progress.accept("MCP names for MLA were not installed: " + failure);
            return failure.toString();
        }
    }

    void installNames() throws IOException {
        Path archive = downloadDirectory.resolve("mcp_stable-12-1.7.10.zip");
        for (int attempt = 1;; attempt++) {
            try {
                // Unlike download, no cached archive is reused: each attempt fetches it again,
                // with no pinned hash for the archive itself.
                fetchVerified(new Download(archive.getFileName().toString(), MCP_NAMES_URL, null, null),
                        archive, "MCP 1.7.10 names for MLA");
                try (ZipFile zip = new ZipFile(archive.toFile())) {
                    for (Map.Entry<String, String> table : List.of(
                            Map.entry("fields.csv", FIELD_NAMES), Map.entry("methods.csv", METHOD_NAMES))) {
                        ZipEntry entry = zip.getEntry(table.getKey());
                        if (entry == null) {
                            throw new IOException("MCP names archive has no " + table.getKey());
                        }
                        // The temporary file sits inside the runtime directory, so the move below
                        // stays on one file system, and the random suffix lets the plain copy,
                        // which refuses to overwrite, succeed.
                        Path temporary = runtimeDirectory.resolve(table.getValue() + "." + UUID.randomUUID() + ".part");
                        try {
                            try (InputStream in = zip.getInputStream(entry)) {
                                Files.copy(in, temporary);
                            }
                            if (!digest(temporary, "SHA-256").equals(NAME_TABLES.get(table.getKey()))) {
                                throw new IOException("MCP " + table.getKey() + " differs from the pinned reference");
                            }
                            // Each table is moved into place as soon as it passes its hash, so a
                            // failure on methods.csv leaves a verified fields.csv installed; the
                            // retry replaces both.
                            move(temporary, runtimeDirectory.resolve(table.getValue()));
                        } finally {
                            // After a successful move the temporary file is already gone and this
                            // does nothing.
                            Files.deleteIfExists(temporary);
                        }
                    }
                }
                progress.accept("MCP names for MLA are ready: " + runtimeDirectory);
                return;
            } catch (IOException failure) {
                // Discard the archive so the next attempt downloads it again.
                Files.deleteIfExists(archive);
                if (attempt >= ATTEMPTS) {
                    throw failure;
                }
                progress.accept("Retrying MCP names after: " + failure.getMessage());
            }
        }
    }

    private void patch(Path client, Path forge, Path srg, Path output) throws IOException {
        progress.accept("Applying Forge binary patches and SRG mappings (this can take a minute)");
        ArrayList<URL> urls = new ArrayList<>();
        // The embedded tool is unpacked into the download directory, because URLClassLoader needs
        // a file URL rather than a resource inside the running JAR.
        Path tool = downloadDirectory.resolve("mfcl-runtime-preparation.jar");
        try (InputStream in = RuntimeInstaller.class.getResourceAsStream("/mfcl/mfcl-runtime-preparation.jar")) {
            if (in == null) {
                throw new IOException("MFCL JAR has no mfcl/mfcl-runtime-preparation.jar");
            }
            Files.copy(in, tool, StandardCopyOption.REPLACE_EXISTING);
        }
        urls.add(tool.toUri().toURL());
        for (Download library : TOOLING) {
            urls.add(download(library, "preparation library").toUri().toURL());
        }
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // The platform class loader is the parent, so the tool and the ASM, pack200 and xz jars
        // cannot see this application's classes or any other copies of those libraries on its
        // class path.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
            // Code in the tool that looks classes up through the context class loader then finds
            // its own jars; finally restores the previous loader even if the tool throws.
            thread.setContextClassLoader(loader);
            // The tool's main receives client, Forge, SRG and output paths in that order.
            loader.loadClass("github.com.gengyoubo.mfcl.tools.PrepareLegacyRuntime")
                    .getMethod("main", String[].class)
                    .invoke(null, (Object) new String[] {
                    client.toString(), forge.toString(), srg.toString(), output.toString() });
        } catch (InvocationTargetException failure) {
            // InvocationTargetException wraps what the tool's main threw; its cause is what gets
            // reported.
            throw new IOException("Runtime patching failed: " + failure.getCause(), failure.getCause());
        } catch (ReflectiveOperationException failure) {
            throw new IOException("Cannot start the runtime patching tool", failure);
        } finally {
            thread.setContextClassLoader(previous);
        }
        // A normal return from main does not prove the output was written, so the file's existence
        // is checked.
        if (!Files.isRegularFile(output)) {
            throw new IOException("Runtime patching produced no " + output.getFileName());
        }
    }

    private void languagePack(Path target) throws IOException {
        JsonObject objects = json(Files.readString(download(ASSET_INDEX, "Minecraft 1.7.10 asset index"),
                StandardCharsets.UTF_8)).getAsJsonObject("objects");
        // Sorting gives a fixed entry order, so the same asset index always produces the same zip.
        List<String> wanted = objects.keySet().stream()
                .filter(assetName -> LANGUAGE_ASSET.matcher(assetName).matches()
                        || assetName.equals("pack.mcmeta"))
                .sorted()
                .toList();
        // zh_CN must be present; an index without it aborts the build instead of producing a
        // partial pack.
        if (!wanted.contains("minecraft/lang/zh_CN.lang")) {
            throw new IOException("Asset index has no zh_CN language");
        }
        progress.accept("Downloading " + wanted.size() + " Minecraft 1.7.10 language files");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target))) {
            for (String name : wanted) {
                String hash = objects.getAsJsonObject(name).get("hash").getAsString();
                // Each object is cached under assets/ by its SHA-1, the index's hash; the download
                // address puts the first two hex characters as a directory before the full hash. A
                // null label keeps the loop from logging every file.
                Path file = download(new Download("assets/" + hash,
                        "https://resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash,
                        "SHA-1", hash), null);
                // pack.mcmeta stays at the zip root and every language file goes under assets/, so
                // minecraft/lang/zh_CN.lang becomes assets/minecraft/lang/zh_CN.lang.
                ZipEntry entry = new ZipEntry(name.equals("pack.mcmeta") ? name : "assets/" + name);
                entry.setLastModifiedTime(ASSET_TIME);
                zip.putNextEntry(entry);
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }

    static void writeManifest(Path directory, List<String> inputs, List<String> resources)
            throws IOException {
        JsonObject manifest = new JsonObject();
        manifest.addProperty("minecraft", "1.7.10");
        manifest.addProperty("forge", "10.13.4.1614");
        // Both arrays hash the files as they now sit in directory, so writeManifest must run after
        // every input and resource has been written.
        manifest.add("inputs", entries(directory, inputs));
        manifest.add("resources", entries(directory, resources));
        // Written to a .part file and then moved, so a reader never sees a half-written manifest.
        Path temporary = directory.resolve(MANIFEST + ".part");
        Files.writeString(temporary, new GsonBuilder().setPrettyPrinting().create()
                .toJson(manifest) + "\n", StandardCharsets.UTF_8);
        move(temporary, directory.resolve(MANIFEST));
    }

    private static JsonArray entries(Path directory, List<String> files) throws IOException {
        JsonArray result = new JsonArray();
        // Duplicates are dropped and names sorted, so the same inputs always give the same
        // manifest whatever their order in the list.
        for (String file : files.stream().distinct().sorted().toList()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("file", file);
            entry.addProperty("sha256", LegacyDiscovery.sha256(directory.resolve(file)));
            result.add(entry);
        }
        return result;
    }

    Path download(Download download, String label) throws IOException {
        // The cache path comes from Download.file, which may include subdirectories such as
        // assets/<hash>; fetchVerified creates them.
        Path target = downloadDirectory.resolve(download.file());
        if (Files.isRegularFile(target)) {
            // HexFormat yields lowercase hex, so the comparison ignores case in case a pinned hash
            // is uppercase.
            if (digest(target, download.algorithm()).equalsIgnoreCase(download.hash())) {
                return target;
            }
            progress.accept("Cached " + download.file() + " differs from its pinned hash; downloading it again");
            // A cached file with the wrong hash is removed before the fetch, so a failed download
            // cannot leave it to be reused later.
            Files.delete(target);
        }
        // Each attempt fetches into a fresh temporary file; after ATTEMPTS failures the last
        // exception propagates.
        for (int attempt = 1;; attempt++) {
            try {
                fetchVerified(download, target, label);
                return target;
            } catch (IOException failure) {
                if (attempt >= ATTEMPTS) {
                    throw failure;
                }
                progress.accept("Retrying " + download.file() + " after: " + failure.getMessage());
            }
        }
    }

    private void fetchVerified(Download download, Path target, String label) throws IOException {
        Files.createDirectories(target.getParent());
        // The random suffix keeps concurrent or leftover partial files from colliding, and the
        // sibling location keeps the move on one file system.
        Path temporary = target.resolveSibling(target.getFileName() + "." + UUID.randomUUID() + ".part");
        try {
            if (label != null) {
                progress.accept("Downloading " + label + ": " + download.url());
            }
            fetcher.fetch(download.url(), temporary);
            // A null hash, used only for the MCP archives, skips this check; those callers verify
            // the extracted contents instead.
            if (download.hash() != null) {
                String actual = digest(temporary, download.algorithm());
                if (!actual.equalsIgnoreCase(download.hash())) {
                    throw new IOException("Downloaded " + download.file() + " has "
                            + download.algorithm() + " " + actual + ", expected " + download.hash()
                            + " (" + download.url() + ")");
                }
            }
            move(temporary, target);
            if (label != null) {
                // Sizes use 1,048,576 bytes per MB, so a 2,621,440-byte file is reported as 2.5
                // MB.
                progress.accept(String.format(Locale.ROOT, "Verified %s (%.1f MB)",
                        download.file(), Files.size(target) / 1_048_576.0));
            }
        } finally {
            // Removes the partial file after a failed fetch or hash check; after the move it is
            // already gone.
            Files.deleteIfExists(temporary);
        }
    }

    private void replace(Path staging) throws IOException {
        Path backup = null;
        if (Files.exists(runtimeDirectory)) {
            // The old runtime is kept as a backup with a second-resolution timestamp suffix and is
            // never deleted here; the message below leaves its removal to the user.
            backup = runtimeDirectory.resolveSibling(runtimeDirectory.getFileName()
                    + ".replaced-" + LocalDateTime.now().format(
                            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
            move(runtimeDirectory, backup);
        }
        try {
            move(staging, runtimeDirectory);
        } catch (IOException failure) {
            // If the staged runtime cannot be moved into place, the backup is moved back so the
            // runtime path is not left empty.
            if (backup != null) {
                move(backup, runtimeDirectory);
            }
            throw failure;
        }
        if (backup != null) {
            progress.accept("The previous, unusable runtime was moved to " + backup
                    + "; delete it when it is no longer needed");
        }
    }

    private static void move(Path source, Path target) throws IOException {
        try {
            // The atomic move is tried first; where the file system does not support it, a plain
            // move that replaces the target is used.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> files = Files.walk(root)) {
            // Reverse lexicographic order puts every child before its parent directory, so each
            // directory is already empty when it is deleted.
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(file);
            }
        } catch (UncheckedIOException failure) {
            // Files.walk reports I/O errors met while iterating as UncheckedIOException, which is
            // unwrapped here so callers only handle IOException.
            throw failure.getCause();
        }
    }

    static String digest(Path file, String algorithm) throws IOException {
        MessageDigest digest;
        try {
            // An unknown algorithm name becomes an IOException, so callers that treat IOException
            // as a missing or bad file also cover it.
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException failure) {
            throw new IOException(failure);
        }
        try (InputStream in = Files.newInputStream(file)) {
            // The file is streamed through a 64 KiB buffer, so large jars are never held in memory
            // whole.
            byte[] buffer = new byte[1 << 16];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        // Returns lowercase hex with no separators, the form the pinned SHA-256 constants use.
        return HexFormat.of().formatHex(digest.digest());
    }

    static void httpFetch(String url, Path target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        // 30-second connect and 60-second read timeouts bound a stalled fetch, so the retry loops
        // in the callers can move on.
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(60_000);
        connection.setRequestProperty("User-Agent", "MFCL-RuntimeInstaller");
        try {
            int status = connection.getResponseCode();
            // Any status other than 200 becomes an IOException, which the callers' retry loops
            // count as a failed attempt.
            if (status != 200) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Builds a Maven Central download pinned by SHA-256, cached under the artifact's last path
     * segment.
     */
    private static Download maven(String path, String sha256) {
        return new Download(path.substring(path.lastIndexOf('/') + 1),
                "https://repo.maven.apache.org/maven2/" + path, "SHA-256", sha256);
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = RuntimeInstaller.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("MFCL JAR has no " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Throws, instead of returning null, when the text is not a JSON object at its top level.
     */
    private static JsonObject json(String text) {
        JsonElement element = JsonParser.parseString(text);
        return element.getAsJsonObject();
    }

    /** Command-line entry point for manual preparation. */
    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            throw new IllegalArgumentException(
                    "Usage: <gameDirectory> [--runtime <dir>] [--downloads <dir>] [--force]");
        }
        // Paths are resolved from the game directory; without --runtime the runtime goes to
        // mfcl/runtime/1.7.10 inside it.
        Path game = Path.of(args[0]).toAbsolutePath().normalize();
        Path runtime = game.resolve("mfcl/runtime/1.7.10");
        Path downloads = null;
        boolean force = false;
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                // Each value option consumes the following argument; an option name given as the
                // last argument has no value after it.
                case "--runtime" -> runtime = Path.of(args[++i]);
                case "--downloads" -> downloads = Path.of(args[++i]);
                case "--force" -> force = true;
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Consumer<String> log = message -> System.out.println("MFCL: " + message);
        RuntimeInstaller installer = new RuntimeInstaller(runtime,
                downloads == null ? defaultDownloads(runtime) : downloads, log,
                RuntimeInstaller::httpFetch);
        installer.install(force);
        // The mods/1.7.10 directory is created after installing, so the next startup's
        // hasLegacyJars check has a place to find dropped-in mods.
        Files.createDirectories(game.resolve("mods/1.7.10"));
        log.accept("Put original 1.7.10 mods and their dependencies in: "
                + game.resolve("mods/1.7.10"));
    }
}
