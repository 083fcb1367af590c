/*
 * Builds a private Forge 1.7.10 runtime directory from hash-pinned downloads and swaps it into
 * place. install holds a file lock and builds into a uniquely named staging directory beside the
 * target. It verifies that directory with LegacyRuntimeCheck and then moves it over the runtime,
 * keeping any previous directory as a timestamped backup. build drives the data path: bundled JSON
 * specifications and the version metadata name the inputs, which are fetched through the
 * hash-checked cache in the download directory; an isolated class loader runs the patching tool;
 * the language assets are packed; and a SHA-256 manifest is written last. prepareIfNeeded is the
 * startup hook, and main runs the same install from the command line.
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

/** Downloads verified Mojang/Forge reference inputs and builds the private Forge 1.7.10 runtime. */
public final class RuntimeInstaller {
    /** Set to false to disable automatic startup preparation and run this installer explicitly instead. */
    public static final String AUTO_PREPARE_PROPERTY = "mfcl.autoPrepareRuntime";

    /**
     * Written last by writeManifest, through a temporary file and a move, so the manifest only
     * appears once every file it lists is already in the directory.
     */
    static final String MANIFEST = "runtime-manifest.json";
    /**
     * Packed by languagePack and listed under the manifest's resources rather than its inputs.
     */
    static final String LANGUAGE_PACK = "minecraft-1.7.10-languages.zip";
    /**
     * The file name is also the cache name inside downloadDirectory; the metadata supplies the
     * library list and the client JAR that build fetches.
     */
    static final Download VERSION_JSON = new Download(
        "minecraft-1.7.10-version.json",
        "https://piston-meta.mojang.com/v1/packages/"
            + "ed5d8789ed29872ea2ef1c348302b0c55e3f3468/1.7.10.json",
        "SHA-1",
        "ed5d8789ed29872ea2ef1c348302b0c55e3f3468");
    /**
     * Used only by languagePack, to map language asset names to the object hashes that locate
     * their downloads.
     */
    static final Download ASSET_INDEX = new Download(
        "minecraft-1.7.10-assets.json",
        "https://launchermeta.mojang.com/v1/packages/"
            + "1863782e33ce7b584fc45b037325a1964e095d3e/1.7.10.json",
        "SHA-1",
        "1863782e33ce7b584fc45b037325a1964e095d3e");
    /**
     * Fetched without a hash check; integrity is instead enforced on the joined.srg extracted from
     * it, against SRG_SHA256.
     */
    static final String MCP_URL =
        "https://maven.minecraftforge.net/de/oceanlabs/mcp/mcp/1.7.10/mcp-1.7.10-srg.zip";
    static final String SRG_SHA256 =
        "43d4376110b2638213d3096f80f8395c076eb05b58d6c0dbd22c0d999b37a357";
    /**
     * Key looked up in the runtime inputs. It must come from a spec dependency with directory
     * "runtime". The Forge JAR is downloaded but never copied into staging: it only feeds patching
     * and the version.json read by languageLibraries.
     */
    static final String FORGE_UNIVERSAL = "forge-1.7.10-10.13.4.1614-1.7.10-universal.jar";
    /**
     * Class path for the patching tool in patch; these JARs stay in the download directory and are
     * not part of the runtime.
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
    /**
     * Uses find(), so a match anywhere in the library coordinate is enough; a name such as
     * "com.google.guava:guava:15.0" is skipped by minecraftLibraries.
     */
    private static final Pattern REPLACED_LIBRARY = Pattern.compile("guava|log4j|commons-lang3");
    /**
     * Uses matches() on the whole coordinate, so the group must be exactly one of the four listed
     * before the colon: "com.typesafe.akka:akka-actor_2.11:2.3.3" matches,
     * "com.typesafe.config:config:1.2.1" does not.
     */
    private static final Pattern LANGUAGE_LIBRARY =
        Pattern.compile("^(org\\.scala-lang(?:\\.plugins)?|com\\.typesafe(?:\\.akka)?):.*");
    /**
     * Allows exactly one path segment after minecraft/lang/: "minecraft/lang/en_US.lang" matches,
     * "minecraft/lang/sub/en_US.lang" does not.
     */
    private static final Pattern LANGUAGE_ASSET =
        Pattern.compile("^minecraft/lang/[^/]+\\.lang$");
    /**
     * Stamped on every language pack entry, so the pack's bytes do not depend on when it was
     * built.
     */
    private static final FileTime ASSET_TIME = FileTime.fromMillis(1403740800000L);
    /**
     * Total tries, including the first, in download and mappings; 3 means at most two retries
     * before the last failure is rethrown.
     */
    private static final int ATTEMPTS = 3;

    /**
     * file names the entry in both the download cache and staging, and algorithm is a
     * MessageDigest name; fetchVerified skips verification when hash is null.
     */
    record Download(String file, String url, String algorithm, String hash) {
    }

    /** Fetches a URL into a target file. */
    @FunctionalInterface
    interface Fetcher {
        /**
         * Implementations must leave the complete body at target or throw; fetchVerified hashes
         * the result afterwards.
         */
        void fetch(String url, Path target) throws IOException;
    }

    private final Path runtimeDirectory;
    private final Path downloadDirectory;
    private final Consumer<String> progress;
    private final Fetcher fetcher;

    RuntimeInstaller(Path runtimeDirectory, Path downloadDirectory, Consumer<String> progress,
                     Fetcher fetcher) {
        // Making both paths absolute keeps getParent in install non-null for a bare relative name,
        // and lets install compare downloadDirectory against defaultDownloads like for like.
        this.runtimeDirectory = runtimeDirectory.toAbsolutePath().normalize();
        this.downloadDirectory = downloadDirectory.toAbsolutePath().normalize();
        this.progress = progress;
        this.fetcher = fetcher;
    }

    public RuntimeInstaller(Path runtimeDirectory, Consumer<String> progress) {
        // Uses the sibling download cache that install deletes after a successful run.
        this(runtimeDirectory, defaultDownloads(runtimeDirectory), progress,
            RuntimeInstaller::httpFetch);
    }

    /**
     * Derives a sibling with a ".downloads" suffix, e.g. /game/mfcl/runtime/1.7.10 gives
     * /game/mfcl/runtime/1.7.10.downloads.
     */
    static Path defaultDownloads(Path runtimeDirectory) {
        Path runtime = runtimeDirectory.toAbsolutePath().normalize();
        return runtime.resolveSibling(runtime.getFileName() + ".downloads");
    }

    /**
     * Installs the private runtime when legacy mods are present and the runtime is not usable.
     * Returns {@code null} on success or when nothing is needed, otherwise a human-readable
     * reason why a legacy deployment could not be prepared.
     */
    public static String prepareIfNeeded(Path gameDirectory, Path runtimeDirectory,
                                         Consumer<String> progress) {
        // Cheap check first: without a JAR in mods/1.7.10 or a root legacy archive, the runtime is
        // never inspected or built.
        if (!hasLegacyJars(gameDirectory.resolve("mods/1.7.10"))
            && !hasRootLegacyMods(gameDirectory)) return null;
        // Only the first diagnostic is reported in the progress message.
        List<LegacyDiagnostic> errors = LegacyRuntimeCheck.errors(runtimeDirectory);
        if (errors.isEmpty()) return null;
        // The default is "true", and parseBoolean treats any other value, such as "yes" or "1", as
        // disabling preparation.
        if (!Boolean.parseBoolean(System.getProperty(AUTO_PREPARE_PROPERTY, "true"))) {
            progress.accept("Private Forge 1.7.10 runtime is not usable and automatic preparation"
                + " is disabled by -D" + AUTO_PREPARE_PROPERTY + "=false");
            return "automatic preparation is disabled by -D" + AUTO_PREPARE_PROPERTY + "=false";
        }
        progress.accept("Private Forge 1.7.10 runtime is not usable ("
            + errors.get(0).message() + "); preparing it automatically");
        try {
            // install(false) re-checks the runtime under its lock, so if another process finished
            // preparing it meanwhile, this call does nothing.
            new RuntimeInstaller(runtimeDirectory, progress).install(false);
            return null;
        } catch (IOException | RuntimeException | LinkageError failure) {
            progress.accept("Automatic runtime preparation failed: " + failure);
            return "the automatic download failed this startup: " + failure;
        }
    }

    /**
     * An I/O failure while scanning is treated as having no root legacy mods.
     */
    private static boolean hasRootLegacyMods(Path gameDirectory) {
        try {
            return !new LegacyDiscovery()
                .rootArchives(new LegacyPaths(gameDirectory)).archives().isEmpty();
        } catch (IOException failure) {
            return false;
        }
    }

    /**
     * Counts only regular files directly inside the directory whose name ends in ".jar" in any
     * case, so "Mod.JAR" counts and subdirectories are not searched; a missing or unreadable
     * directory gives false.
     */
    static boolean hasLegacyJars(Path modDirectory) {
        if (!Files.isDirectory(modDirectory)) return false;
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(modDirectory,
            file -> Files.isRegularFile(file)
                && file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))) {
            // The first accepted entry is enough to answer.
            return jars.iterator().hasNext();
        } catch (IOException failure) {
            return false;
        }
    }

    public void install(boolean force) throws IOException {
        // The lock, staging and backup all live beside the runtime under this parent, so moves
        // between them usually stay within one file system and can be atomic.
        Path parent = runtimeDirectory.getParent();
        Files.createDirectories(parent);
        Files.createDirectories(downloadDirectory);
        // lock() blocks until any other process installing into the same runtime releases its
        // lock, so only one build runs per runtime directory.
        try (FileChannel lockFile = FileChannel.open(
            parent.resolve(runtimeDirectory.getFileName() + ".lock"),
            StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = lockFile.lock()) {
            // Checked only after the lock is held, so a runtime completed by a concurrent
            // installer is not rebuilt.
            if (!force && LegacyRuntimeCheck.errors(runtimeDirectory).isEmpty()) {
                progress.accept("Private Forge 1.7.10 runtime is already prepared: "
                    + runtimeDirectory);
                return;
            }
            // A random suffix keeps this staging directory apart from leftovers of earlier or
            // concurrent runs.
            Path staging = parent.resolve(runtimeDirectory.getFileName()
                + ".installing-" + UUID.randomUUID());
            try {
                Files.createDirectories(staging);
                build(staging);
                // Verifying staging before replace means a broken build never displaces the
                // existing runtime.
                List<LegacyDiagnostic> problems = LegacyRuntimeCheck.errors(staging);
                if (!problems.isEmpty()) {
                    throw new IOException("Prepared runtime failed verification: "
                        + problems.get(0).message());
                }
                replace(staging);
            } finally {
                // After a successful replace the staging path no longer exists, so this only
                // removes the remains of a failed build.
                deleteTree(staging);
            }
        }
        // Only the default cache is removed; a directory given with --downloads is kept for reuse.
        // This runs after the lock is released.
        if (downloadDirectory.equals(defaultDownloads(runtimeDirectory))) {
            deleteTree(downloadDirectory);
        }
        progress.accept("Private Forge 1.7.10 runtime is ready: " + runtimeDirectory);
    }

    private void build(Path staging) throws IOException {
        // Both bundled specifications are read before any download, so a missing resource fails
        // early.
        JsonObject spec = json(resource("/mfcl/runtime-inputs/nei-reference-inputs.json"));
        JsonObject languagePins =
            json(resource("/mfcl/runtime-inputs/legacy-language-inputs.json"));
        Path versionFile = download(VERSION_JSON, "Minecraft 1.7.10 version metadata");
        JsonObject metadata = json(Files.readString(versionFile, StandardCharsets.UTF_8));
        LinkedHashMap<String, Download> runtimeInputs = new LinkedHashMap<>();
        // Keeps only dependencies whose directory is "runtime", keyed by file name, so a later
        // entry with the same file replaces an earlier one.
        for (JsonElement element : spec.getAsJsonArray("dependencies")) {
            JsonObject dependency = element.getAsJsonObject();
            if (!"runtime".equals(dependency.get("directory").getAsString())) continue;
            runtimeInputs.put(dependency.get("file").getAsString(), new Download(
                dependency.get("file").getAsString(), dependency.get("url").getAsString(),
                "SHA-256", dependency.get("sha256").getAsString()));
        }
        // Minecraft libraries override spec entries with the same file name.
        runtimeInputs.putAll(minecraftLibraries(metadata));
        JsonObject client = metadata.getAsJsonObject("downloads").getAsJsonObject("client");
        Download clientJar = new Download("minecraft-client-1.7.10.jar",
            client.get("url").getAsString(), "SHA-1", client.get("sha1").getAsString());
        // The same object is later skipped by identity in the copy loop, so the Forge JAR is
        // downloaded but not copied into staging.
        Download forge = runtimeInputs.get(FORGE_UNIVERSAL);
        if (forge == null) {
            throw new IOException("Runtime specification has no " + FORGE_UNIVERSAL);
        }
        Path srg = mappings();
        Path clientFile = download(clientJar, "Minecraft 1.7.10 client");
        Path forgeFile = download(forge, "Forge 10.13.4.1614");
        ArrayList<String> inputs = new ArrayList<>();
        // index also counts the skipped Forge entry, so labels can jump: with 10 inputs and Forge
        // third, they read 1/10, 2/10, 4/10 and so on.
        int index = 0;
        for (Download input : runtimeInputs.values()) {
            index++;
            if (input == forge) continue;
            Path file = download(input,
                "runtime library " + index + "/" + runtimeInputs.size());
            Files.copy(file, staging.resolve(input.file()), StandardCopyOption.REPLACE_EXISTING);
            inputs.add(input.file());
        }
        // Language libraries are copied even when already present; the contains check only keeps
        // the inputs list free of repeats.
        for (Download library : languageLibraries(forgeFile, languagePins)) {
            Path file = download(library, "Forge language library");
            Files.copy(file, staging.resolve(library.file()), StandardCopyOption.REPLACE_EXISTING);
            if (!inputs.contains(library.file())) inputs.add(library.file());
        }
        // The patched, SRG-mapped JAR is produced from the client, the Forge JAR and the mappings,
        // then listed as the last input.
        patch(clientFile, forgeFile, srg, staging.resolve("minecraft-forge-1.7.10-srg.jar"));
        inputs.add("minecraft-forge-1.7.10-srg.jar");
        languagePack(staging.resolve(LANGUAGE_PACK));
        // Written last, so it hashes every file copied or generated above.
        writeManifest(staging, inputs, List.of(LANGUAGE_PACK));
    }

    /**
     * Keys libraries by artifact file name. Entries without downloads.artifact, or whose name
     * matches REPLACED_LIBRARY, are skipped; putIfAbsent keeps the first library with a given file
     * name.
     */
    static Map<String, Download> minecraftLibraries(JsonObject metadata) {
        LinkedHashMap<String, Download> result = new LinkedHashMap<>();
        for (JsonElement element : metadata.getAsJsonArray("libraries")) {
            JsonObject library = element.getAsJsonObject();
            JsonObject downloads = library.getAsJsonObject("downloads");
            if (downloads == null || !downloads.has("artifact")
                || REPLACED_LIBRARY.matcher(library.get("name").getAsString()).find()) {
                continue;
            }
            JsonObject artifact = downloads.getAsJsonObject("artifact");
            String path = artifact.get("path").getAsString();
            // Takes the last path segment, e.g. "org/lwjgl/lwjgl/2.9.1/lwjgl-2.9.1.jar" gives
            // "lwjgl-2.9.1.jar".
            String file = path.substring(path.lastIndexOf('/') + 1);
            result.putIfAbsent(file, new Download(file, artifact.get("url").getAsString(),
                "SHA-1", artifact.get("sha1").getAsString()));
        }
        return result;
    }

    /**
     * Reads the libraries from the version.json inside the Forge JAR. Every one that matches
     * LANGUAGE_LIBRARY must match exactly one pin by coordinate; zero or several pins throw. The
     * pin's file, URL and SHA-256 are used rather than anything Forge declares.
     */
    static List<Download> languageLibraries(Path forgeJar, JsonObject pins) throws IOException {
        JsonObject forgeVersion;
        try (ZipFile zip = new ZipFile(forgeJar.toFile())) {
            ZipEntry entry = zip.getEntry("version.json");
            if (entry == null) throw new IOException("Forge JAR has no version.json");
            try (InputStream in = zip.getInputStream(entry)) {
                forgeVersion = json(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        ArrayList<Download> result = new ArrayList<>();
        for (JsonElement element : forgeVersion.getAsJsonArray("libraries")) {
            String name = element.getAsJsonObject().get("name").getAsString();
            if (!LANGUAGE_LIBRARY.matcher(name).matches()) continue;
            ArrayList<JsonObject> matches = new ArrayList<>();
            for (JsonElement pin : pins.getAsJsonArray("dependencies")) {
                if (name.equals(pin.getAsJsonObject().get("coordinate").getAsString())) {
                    matches.add(pin.getAsJsonObject());
                }
            }
            if (matches.size() != 1) throw new IOException("Unpinned Forge library: " + name);
            JsonObject pin = matches.get(0);
            result.add(new Download(pin.get("file").getAsString(), pin.get("url").getAsString(),
                "SHA-256", pin.get("sha256").getAsString()));
        }
        return result;
    }

    /**
     * The extracted joined.srg is the cached artifact. When it exists with the pinned hash,
     * nothing is fetched, and the archive is only a means to produce it.
     */
    private Path mappings() throws IOException {
        Path srg = downloadDirectory.resolve("joined-1.7.10.srg");
        if (Files.isRegularFile(srg) && digest(srg, "SHA-256").equals(SRG_SHA256)) return srg;
        Path archive = downloadDirectory.resolve("mcp-1.7.10-srg.zip");
        // Each failed attempt deletes the archive, even one that downloaded fine but held wrong
        // mappings, so the next attempt fetches it again.
        for (int attempt = 1; ; attempt++) {
            try {
                if (!Files.isRegularFile(archive)) {
                    // The null hash makes fetchVerified skip verification; the SHA-256 check on
                    // the extracted file below replaces it.
                    fetchVerified(new Download(archive.getFileName().toString(), MCP_URL, null, null),
                        archive, "MCP 1.7.10 mappings");
                }
                // Extracting to a ".part" file and then moving means the srg path only ever holds
                // a complete, verified file.
                Path temporary = downloadDirectory.resolve(srg.getFileName() + ".part");
                try (ZipFile zip = new ZipFile(archive.toFile())) {
                    ZipEntry entry = zip.getEntry("joined.srg");
                    if (entry == null) throw new IOException("MCP archive has no joined.srg");
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, temporary, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                // digest returns lowercase hex and the pinned value is lowercase, so plain equals
                // is enough here.
                if (!digest(temporary, "SHA-256").equals(SRG_SHA256)) {
                    Files.delete(temporary);
                    throw new IOException("MCP mappings differ from the pinned reference");
                }
                move(temporary, srg);
                return srg;
            } catch (IOException failure) {
                Files.deleteIfExists(archive);
                if (attempt >= ATTEMPTS) throw failure;
                progress.accept("Retrying MCP mappings after: " + failure.getMessage());
            }
        }
    }

    /**
     * Copies the bundled tool JAR into the download directory, then runs it in-process with the
     * TOOLING libraries, fetched through the hash-checked cache, on its class path.
     */
    private void patch(Path client, Path forge, Path srg, Path output) throws IOException {
        progress.accept("Applying Forge binary patches and SRG mappings (this can take a minute)");
        ArrayList<URL> urls = new ArrayList<>();
        Path tool = downloadDirectory.resolve("mfcl-runtime-preparation.jar");
        try (InputStream in = RuntimeInstaller.class.getResourceAsStream(
            "/mfcl/mfcl-runtime-preparation.jar")) {
            if (in == null) throw new IOException("MFCL JAR has no mfcl/mfcl-runtime-preparation.jar");
            Files.copy(in, tool, StandardCopyOption.REPLACE_EXISTING);
        }
        urls.add(tool.toUri().toURL());
        for (Download library : TOOLING) urls.add(download(library, "preparation library").toUri().toURL());
        Thread thread = Thread.currentThread();
        var previous = thread.getContextClassLoader();
        // With the platform class loader as parent, the tool and ASM classes come only from these
        // URLs and cannot see the application's own class path.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new),
            ClassLoader.getPlatformClassLoader())) {
            // The context class loader is switched for the tool's run and restored in finally,
            // even when the tool throws.
            thread.setContextClassLoader(loader);
            // The String[] is cast to Object so reflection passes it as main's single argument
            // instead of spreading it as varargs.
            loader.loadClass("github.com.gengyoubo.mfcl.tools.PrepareLegacyRuntime")
                .getMethod("main", String[].class)
                .invoke(null, (Object) new String[] {client.toString(), forge.toString(),
                    srg.toString(), output.toString()});
        } catch (InvocationTargetException failure) {
            throw new IOException("Runtime patching failed: " + failure.getCause(),
                failure.getCause());
        } catch (ReflectiveOperationException failure) {
            throw new IOException("Cannot start the runtime patching tool", failure);
        } finally {
            thread.setContextClassLoader(previous);
        }
        // A tool that returns normally but writes nothing still fails the build.
        if (!Files.isRegularFile(output)) {
            throw new IOException("Runtime patching produced no " + output.getFileName());
        }
    }

    /**
     * Zips every top-level language file and pack.mcmeta listed in the asset index, downloading
     * each object by its SHA-1 hash.
     */
    private void languagePack(Path target) throws IOException {
        JsonObject objects = json(Files.readString(download(ASSET_INDEX,
            "Minecraft 1.7.10 asset index"), StandardCharsets.UTF_8)).getAsJsonObject("objects");
        // Sorting fixes the entry order, so repeated builds produce the same pack.
        List<String> wanted = objects.keySet().stream()
            .filter(key -> LANGUAGE_ASSET.matcher(key).matches() || key.equals("pack.mcmeta"))
            .sorted().toList();
        // The pack is rejected when the index lacks zh_CN.
        if (!wanted.contains("minecraft/lang/zh_CN.lang")) {
            throw new IOException("Asset index has no zh_CN language");
        }
        progress.accept("Downloading " + wanted.size() + " Minecraft 1.7.10 language files");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target))) {
            for (String name : wanted) {
                String hash = objects.getAsJsonObject(name).get("hash").getAsString();
                // Objects are cached under "assets/<hash>", which fetchVerified creates. The null
                // label suppresses per-file progress. The URL uses the first two hex characters as
                // a directory, e.g. hash "ab12…" is fetched from ".../ab/ab12…".
                Path file = download(new Download("assets/" + hash,
                    "https://resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash,
                    "SHA-1", hash), null);
                // pack.mcmeta stays at the zip root; "minecraft/lang/zh_CN.lang" becomes
                // "assets/minecraft/lang/zh_CN.lang".
                ZipEntry entry = new ZipEntry(name.equals("pack.mcmeta") ? name : "assets/" + name);
                entry.setLastModifiedTime(ASSET_TIME);
                zip.putNextEntry(entry);
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }

    /**
     * Hashes files already present in the directory, so every listed name must exist there before
     * this is called.
     */
    static void writeManifest(Path directory, List<String> inputs, List<String> resources)
            throws IOException {
        JsonObject manifest = new JsonObject();
        manifest.addProperty("minecraft", "1.7.10");
        manifest.addProperty("forge", "10.13.4.1614");
        manifest.add("inputs", entries(directory, inputs));
        manifest.add("resources", entries(directory, resources));
        Path temporary = directory.resolve(MANIFEST + ".part");
        Files.writeString(temporary,
            new GsonBuilder().setPrettyPrinting().create().toJson(manifest) + "\n",
            StandardCharsets.UTF_8);
        move(temporary, directory.resolve(MANIFEST));
    }

    private static JsonArray entries(Path directory, List<String> files) throws IOException {
        JsonArray result = new JsonArray();
        // distinct and sorted make the manifest independent of download order and free of repeated
        // names.
        for (String file : files.stream().distinct().sorted().toList()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("file", file);
            entry.addProperty("sha256", LegacyDiscovery.sha256(directory.resolve(file)));
            result.add(entry);
        }
        return result;
    }

    /**
     * Returns the cached file when its digest matches the pinned hash, ignoring case. A
     * mismatching cache entry is deleted and fetched again, up to ATTEMPTS times.
     */
    Path download(Download download, String label) throws IOException {
        Path target = downloadDirectory.resolve(download.file());
        if (Files.isRegularFile(target)) {
            if (digest(target, download.algorithm()).equalsIgnoreCase(download.hash())) {
                return target;
            }
            progress.accept("Cached " + download.file()
                + " differs from its pinned hash; downloading it again");
            Files.delete(target);
        }
        for (int attempt = 1; ; attempt++) {
            try {
                fetchVerified(download, target, label);
                return target;
            } catch (IOException failure) {
                if (attempt >= ATTEMPTS) throw failure;
                progress.accept("Retrying " + download.file() + " after: " + failure.getMessage());
            }
        }
    }

    /**
     * Fetches into a uniquely named ".part" sibling and moves it to target only after the hash
     * check. The finally block removes the temporary file on any failure, so target never holds
     * unverified content.
     */
    private void fetchVerified(Download download, Path target, String label) throws IOException {
        Files.createDirectories(target.getParent());
        Path temporary = target.resolveSibling(target.getFileName() + "." + UUID.randomUUID() + ".part");
        try {
            if (label != null) progress.accept("Downloading " + label + ": " + download.url());
            fetcher.fetch(download.url(), temporary);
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
                // Divides by 1,048,576, so 5,242,880 bytes prints as "Verified x.jar (5.0 MB)".
                progress.accept(String.format(Locale.ROOT, "Verified %s (%.1f MB)",
                    download.file(), Files.size(target) / 1_048_576D));
            }
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Moves any existing runtime to a backup named with the current time to the second, then moves
     * staging in. If that move fails, the backup is moved back before the failure is rethrown.
     */
    private void replace(Path staging) throws IOException {
        Path backup = null;
        if (Files.exists(runtimeDirectory)) {
            backup = runtimeDirectory.resolveSibling(runtimeDirectory.getFileName()
                + ".replaced-" + LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
            move(runtimeDirectory, backup);
        }
        try {
            move(staging, runtimeDirectory);
        } catch (IOException failure) {
            if (backup != null) move(backup, runtimeDirectory);
            throw failure;
        }
        // A successful replace keeps the backup on disk; it is left for the user to delete.
        if (backup != null) {
            progress.accept("The previous, unusable runtime was moved to " + backup
                + "; delete it when it is no longer needed");
        }
    }

    /**
     * Tries an atomic move first and falls back to a plain move only when the file system reports
     * atomic moves as unsupported.
     */
    private static void move(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> files = Files.walk(root)) {
            // In reverse order a path comes after everything beneath it, so files are deleted
            // before their directories.
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(file);
            }
        } catch (UncheckedIOException failure) {
            // Files.walk reports iteration failures unchecked; unwrapping restores the declared
            // IOException.
            throw failure.getCause();
        }
    }

    /**
     * Streams the file through the named MessageDigest in 64 KiB reads and returns lowercase hex.
     * An unknown algorithm surfaces as an IOException.
     */
    static String digest(Path file, String algorithm) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException failure) {
            throw new IOException(failure);
        }
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = in.read(buffer)) > 0; ) digest.update(buffer, 0, read);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Accepts only status 200; anything else throws before the body is read. Timeouts are 30 s to
     * connect and 60 s per read.
     */
    static void httpFetch(String url, Path target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(60_000);
        connection.setRequestProperty("User-Agent", "MFCL-RuntimeInstaller");
        try {
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException("HTTP " + status + " for " + url);
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The file name is the last path segment, e.g. "org/tukaani/xz/1.10/xz-1.10.jar" gives
     * "xz-1.10.jar", resolved against Maven Central.
     */
    private static Download maven(String path, String sha256) {
        return new Download(path.substring(path.lastIndexOf('/') + 1),
            "https://repo.maven.apache.org/maven2/" + path, "SHA-256", sha256);
    }

    /**
     * Reads a resource bundled in the MFCL JAR as UTF-8; a missing resource becomes an
     * IOException.
     */
    private static String resource(String name) throws IOException {
        try (InputStream in = RuntimeInstaller.class.getResourceAsStream(name)) {
            if (in == null) throw new IOException("MFCL JAR has no " + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Parse errors and non-object JSON surface as RuntimeExceptions, which prepareIfNeeded also
     * catches.
     */
    private static JsonObject json(String text) {
        JsonElement element = JsonParser.parseString(text);
        return element.getAsJsonObject();
    }

    /** Command-line entry point. */
    public static void main(String[] args) throws IOException {
        // The first argument is the game directory; options follow it in any order.
        if (args.length == 0) {
            throw new IllegalArgumentException(
                "Usage: <gameDirectory> [--runtime <dir>] [--downloads <dir>] [--force]");
        }
        Path game = Path.of(args[0]).toAbsolutePath().normalize();
        // The default runtime path lies under the game directory, and its default cache is the
        // sibling named by defaultDownloads.
        Path runtime = game.resolve("mfcl/runtime/1.7.10");
        Path downloads = null;
        boolean force = false;
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                // A relative --runtime value resolves against the working directory, not the game
                // directory; an option given without its value throws
                // ArrayIndexOutOfBoundsException.
                case "--runtime" -> runtime = Path.of(args[++i]);
                case "--downloads" -> downloads = Path.of(args[++i]);
                case "--force" -> force = true;
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        // Progress goes to standard output with an "MFCL: " prefix.
        Consumer<String> log = message -> System.out.println("MFCL: " + message);
        RuntimeInstaller installer = new RuntimeInstaller(runtime,
            downloads == null ? defaultDownloads(runtime) : downloads, log,
            RuntimeInstaller::httpFetch);
        // The mods/1.7.10 directory is created only after install returns, so a failed install
        // leaves it untouched.
        installer.install(force);
        Files.createDirectories(game.resolve("mods/1.7.10"));
        log.accept("Put original 1.7.10 mods and their dependencies in: "
            + game.resolve("mods/1.7.10"));
    }
}
